/*
 * Stand-ins for the AndroidX lifecycle runtime (the types are the real androidx.lifecycle ones):
 * LifecycleRegistry holds a state and brings each observer to it, ProcessLifecycleOwner (get()
 * gives the one instance) has a lifecycle that is started while any activity is, and
 * the observer of repeatOnLifecycle runs the block from the start event, cancels it at the stop
 * event and resumes the waiting caller when the lifecycle is destroyed.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycling
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock


class RepeatingLifecycleObserver(
    val startEvent: Lifecycle.Event,
    val jobRef: Ref.ObjectRef<Any?>,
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

class LifecycleRegistry(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = LinkedHashMap<LifecycleObserver, Pair<LifecycleEventObserver, Array<State>>>()
    override var currentState = State.INITIALIZED
        private set

    override fun addObserver(observer: LifecycleObserver) {
        observers[observer] = Lifecycling.lifecycleEventObserver(observer) to arrayOf(State.INITIALIZED)
        sync(observer)
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }


    fun handleLifecycleEvent(event: Event) {
        currentState = event.targetState
        observers.keys.toList().forEach(::sync)
    }

    /** Moves one observer to the current state an event at a time. */
    private fun sync(observer: LifecycleObserver) {
        while (true) {
            val (adapter, state) = observers[observer] ?: return
            val event = when {
                state[0] < currentState -> Event.upFrom(state[0])
                state[0] > currentState -> Event.downFrom(state[0])
                else -> null
            } ?: return
            state[0] = event.targetState
            adapter.onStateChanged(owner, event)
        }
    }
}

class ProcessLifecycleOwner private constructor() : LifecycleOwner {
    @JvmField val p = LifecycleRegistry(this)
    private var started = 0
    override val lifecycle: Lifecycle get() = p

    init {
        p.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    fun activityStarted() {
        if (started++ == 0) p.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    fun activityStopped() {
        if (--started == 0) p.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    companion object {
        private val instance = ProcessLifecycleOwner()
        @JvmStatic fun get() = instance
    }
}
