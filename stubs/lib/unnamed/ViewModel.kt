/*
 * Stand-ins for AndroidX's view-model pieces: hh is AndroidViewModel, whose clear() closes its
 * coroutine scope and then runs d() (onCleared); iq.w gives that scope (viewModelScope) and iq is
 * also the button-elevation type (an R8-merged class).
 */
package unnamed

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class hh(private val application: Application) {
    val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun getApplication() = application

    open fun d() {}

    fun clear() {
        viewModelScope.cancel()
        d()
    }
}

class iq {
    companion object {
        @JvmStatic fun w(viewModel: Any): CoroutineScope = (viewModel as hh).viewModelScope
    }
}
