/*
 * Stand-ins for small library pieces that nothing in the app names otherwise: a holder whose sink
 * takes timed values (TimedStateHolder), a closable read scope (ClosableScope with CloseScopeBlock
 * and SuspendCloser), a timed range (gh), an event forwarder (fi0, rb3, di0, wp1) and a collecting
 * flow (ge) with its mapping (ma), downstream collector (ra) and adapter (h).
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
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

class gh {
    @JvmField val k = Range()

    /** Records the last start and end it was given. */
    class Range {
        var start = 0L
        var end = 0L
        fun a(start: Long, end: Long) {
            this.start = start
            this.end = end
        }
    }
}

class fi0

interface rb3 {
    fun a(owner: fi0, scope: CoroutineScope, key: Any?, flag: Boolean)
}

/** The block that hands one event to its callback. */
class di0(val callback: rb3, val owner: fi0, val scope: CoroutineScope, val key: Any?, val flag: Boolean, completion: Continuation<Any?>?) :
    SuspendLambdaBase(2, completion), SuspendFunction2 {
    override fun h(o: Any?, o1: Any?): Any? = (create(o1 as Continuation<Any?>, o) as di0).invokeSuspend(Unit)
    override fun create(id: Continuation<Any?>, o: Any?): Continuation<Any?> = di0(callback, owner, scope, key, flag, id)
    override fun invokeSuspend(o: Any?): Any? {
        ResultHelpers.throwOnFailure(o)
        callback.a(owner, scope, key, flag)
        return Unit
    }
}

object wp1 {
    suspend fun Z(block: di0): Any? = coroutineScope(block.asScopeBlock<Any?>())
}

typealias ra = FlowCollector<Any?>

class ma(val transform: (Any?) -> Any?)

/** Collects the wrapped flow into the given collector. */
class ge(val flow: Flow<Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun h(collector: Any?, cont: Continuation<Any?>): Any? = flow.collect(collector as FlowCollector<Any?>, cont)
}

/** Passes each value, mapped by sink, on to the downstream collector. */
class h(val sink: ma, val downstream: ra?, val kind: Byte) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream?.emit(sink.transform(value))
    }
}
