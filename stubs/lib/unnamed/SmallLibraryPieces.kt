/*
 * Stand-ins for small library pieces that nothing in the app names otherwise: a holder whose sink
 * takes timed values (TimedStateHolder), a closable read scope (ClosableScope with CloseScopeBlock
 * and SuspendCloser), a timed range (TimedRange), an event forwarder (EventOwner, EventCallback,
 * ForwardEventBlock) and a collecting flow (CollectingFlow) with its mapping (ValueMapper) and
 * adapter (MappingCollector).
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TimedStateHolder {
    @JvmField val sink = Channel<Long>(Channel.UNLIMITED)
}

interface SuspendCloser {
    fun close(cont: Continuation<Any?>): Any?
}

class ClosableScope(@JvmField val context: CoroutineContext) {
    @JvmField val closed = AtomicBoolean(false)
}

/** The body that closes a ClosableScope inside its context. */
class CloseScopeBlock(val scope: ClosableScope, completion: Continuation<Any?>?) : SuspendBlock() {
    override suspend fun run(receiver: Any?) = scope.closed.set(true)
}

class TimedRange {
    @JvmField val range = Range()

    /** Records the last start and end it was given. */
    class Range {
        var start = 0L
        var end = 0L
        fun set(start: Long, end: Long) {
            this.start = start
            this.end = end
        }
    }
}

class EventOwner

interface EventCallback {
    fun onEvent(owner: EventOwner, scope: CoroutineScope, key: Any?, flag: Boolean)
}

/** The block that hands one event to its callback. */
class ForwardEventBlock(val callback: EventCallback, val owner: EventOwner, val scope: CoroutineScope, val key: Any?, val flag: Boolean, completion: Continuation<Any?>?) :
    SuspendLambdaBase(2, completion), SuspendFunction2 {
    override fun h(o: Any?, o1: Any?): Any? = (create(o1 as Continuation<Any?>, o) as ForwardEventBlock).invokeSuspend(Unit)
    override fun create(id: Continuation<Any?>, o: Any?): Continuation<Any?> = ForwardEventBlock(callback, owner, scope, key, flag, id)
    override fun invokeSuspend(o: Any?): Any? {
        ResultHelpers.throwOnFailure(o)
        callback.onEvent(owner, scope, key, flag)
        return Unit
    }
}

class ValueMapper(val transform: (Any?) -> Any?)

/** Collects the wrapped flow into the given collector. */
class CollectingFlow(val flow: Flow<Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun collect(collector: Any?, cont: Continuation<Any?>): Any? = flow.collect(collector as FlowCollector<Any?>, cont)
}

/** Passes each value, mapped by sink, on to the downstream collector. */
class MappingCollector(val sink: ValueMapper, val downstream: FlowCollector<Any?>?, val kind: Byte) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream?.emit(sink.transform(value))
    }
}
