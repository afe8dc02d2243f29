/*
 * The AndroidX lifecycle names the recovered code uses (the real androidx.lifecycle types), and a
 * stand-in for the observer of repeatOnLifecycle: it runs the block from the start event, cancels
 * it at the stop event and resumes the waiting caller when the lifecycle is destroyed.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

typealias LifecycleHandle = Lifecycle
typealias LifecycleStateKind = Lifecycle.State
typealias LifecycleEventKind = Lifecycle.Event
typealias LifecycleListener = LifecycleObserver

class RepeatingLifecycleObserver(
    val startEvent: Lifecycle.Event,
    val jobRef: ObjectHolder,
    val scope: CoroutineScope,
    val stopEvent: Lifecycle.Event,
    val cont: CancellableContinuationHandle,
    val mutex: Mutex,
    val block: LaunchBlock
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            startEvent -> jobRef.element = scope.launch { mutex.withLock { coroutineScope { block.asScopeBlock<Any?>()(this) } } }
            stopEvent -> {
                (jobRef.element as Job?)?.cancel()
                jobRef.element = null
            }
            Lifecycle.Event.ON_DESTROY -> cont.resumeWith(Result.success(Unit))
            else -> {}
        }
    }
}
