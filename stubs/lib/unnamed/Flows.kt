/*
 * Stand-ins for kotlinx.coroutines' state flows under the names the code uses:
 * StateFlowHolder is the mutable StateFlowImpl, whose compareAndSet is f;
 * ReadonlyStateFlow is the read-only view that keeps its source in state.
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

@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class ReadonlyStateFlow<T>(@JvmField val state: StateFlowHolder<T>, val job: Job?) : StateFlow<T> by state
