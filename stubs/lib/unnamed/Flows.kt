/*
 * Stand-ins for kotlinx.coroutines' state flows under the names the recovered code uses:
 * StateFlowHolder (cu3) is the mutable StateFlowImpl, whose compareAndSet is f; bt.c makes one;
 * a93 is ReadonlyStateFlow, the read-only view that keeps its source in state.
 */
package unnamed

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class StateFlowHolder<T>(initial: T) : MutableStateFlow<T> by MutableStateFlow(initial) {
    fun f(expect: T, update: T) = compareAndSet(expect, update)
}
typealias cu3<T> = StateFlowHolder<T>

object bt {
    @JvmStatic fun <T> c(value: T) = StateFlowHolder(value)
}

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class a93<T>(@JvmField val state: StateFlowHolder<T>, val job: Job?) : StateFlow<T> by state
