/*
 * For each item, f makes a fresh coroutine holding that item, wraps sink and item in a
 * MappingCollector and hands it to source.collect. pendingItem is cleared and resumed is set
 * before that possibly suspending call, so a resume goes straight to completion.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.flow.FlowCollector

class RefreshCollectorCoroutine(
    val source: CollectingFlow,
    val sink: ValueMapper,
    completion: Continuation<Any?>
) : SuspendLambdaBase(3, completion), SuspendFunction3 {

    override fun f(o: Any?, o1: Any?, o2: Any?): Any? {
        val item = o as FlowCollector<Any?>
        val coroutine = RefreshCollectorCoroutine(source, sink, o2 as Continuation<Any?>)
        coroutine.pendingItem = item
        return coroutine.invokeSuspend(Unit)
    }

    override fun invokeSuspend(o: Any?): Any? {
        val item = pendingItem
        val coroutineSuspended: Any? = COROUTINE_SUSPENDED
        
        if (resumed) {
            if (resumed) {
                ResultHelpers.throwOnFailure(o)
            } else {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        } else {
            ResultHelpers.throwOnFailure(o)
            val flow = MappingCollector(sink, item, 1.toByte())
            pendingItem = null
            resumed = true
            if (source.collect(flow, this) === coroutineSuspended) {
                return coroutineSuspended
            }
        }
        return Unit
    }

    var pendingItem: FlowCollector<Any?>? = null
    var resumed: Boolean = false
}
