/*
 * Stand-in for AndroidX's AndroidViewModel, whose clear() closes its coroutine scope
 * (viewModelScope) and then runs onCleared(); ButtonElevation is the button-elevation type.
 */
package unnamed

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class AndroidViewModel(private val application: Application) {
    val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun getApplication() = application

    open fun onCleared() {}

    fun clear() {
        viewModelScope.cancel()
        onCleared()
    }
}
