/*
 * Stand-ins for the Kotlin and kotlinx.coroutines pieces the app calls in forms the
 * real libraries don't offer: SuspendFunction2 and SuspendFunction3 are Function2 and Function3
 * with h and f as invoke, ContinuationLoop is the resume loop of the suspend-lambda base, a
 * cancellable continuation is a plain copy of the real one, and the helpers that take their
 * continuation by hand (withContext, withTimeoutOrNull, delay, launch, a channel send, a flow's
 * collect) hand on to kotlinx.coroutines. The stdlib helpers at the end are the collection and
 * string functions that the backend bodies call under other names.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Function2 under the name the suspend lambdas implement; h is invoke. */
interface SuspendFunction2 : Function2<Any?, Any?, Any?> {
    fun h(o: Any?, o1: Any?): Any?
    override fun invoke(p1: Any?, p2: Any?): Any? = h(p1, p2)
}

/** Function3 under the name the suspend lambdas implement; f is invoke. */
interface SuspendFunction3 : Function3<Any?, Any?, Any?, Any?> {
    fun f(o: Any?, o1: Any?, o2: Any?): Any?
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = f(p1, p2, p3)
}

/**
 * The resume loop of Kotlin's BaseContinuationImpl: step runs the body with the raw result and,
 * unless it suspended, the completion is resumed with the outcome, walking up a chain of lambdas.
 * The context is the completion's.
 */
abstract class ContinuationLoop(private val completion: Continuation<Any?>?) : Continuation<Any?> {
    protected abstract fun step(result: Any?): Any?

    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = result
        while (true) {
            val next = current.completion
            val outcome = try {
                val value = current.step(param.exceptionOrNull()?.let { ResultHelpers.createFailure(it) } ?: param.getOrNull())
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (next is ContinuationLoop) {
                current = next
                param = outcome
            } else {
                next!!.resumeWith(outcome)
                return
            }
        }
    }
}

/** SendChannel.send for a caller that passes its continuation by hand. */
fun <E> SendChannel<E>.send(element: E, cont: Continuation<Any?>): Any? =
    CoroutineHelpers.suspendCall(cont) { send(element) }

/** Flow.collect for a caller that passes its continuation by hand. */
fun <T> Flow<T>.collect(collector: FlowCollector<T>, cont: Continuation<Any?>): Any? =
    CoroutineHelpers.suspendCall(cont) { collect(collector) }

@Suppress("UNCHECKED_CAST")
fun <T> Function2<*, *, *>.asScopeBlock() = this as suspend CoroutineScope.() -> T

object CoroutineHelpers {
    /** Runs a real suspending call for a caller that passes its continuation by hand. */
    fun suspendCall(cont: Continuation<Any?>, call: suspend () -> Any?): Any? =
        call.startCoroutineUninterceptedOrReturn(cont)

    @JvmStatic fun withContext(context: CoroutineContext, block: Function2<*, *, *>, cont: Continuation<Any?>): Any? =
        suspendCall(cont) { kotlinx.coroutines.withContext(context, block.asScopeBlock<Any?>()) }

    @JvmStatic fun withTimeoutOrNull(timeMillis: Long, block: Function2<*, *, *>, cont: Continuation<Any?>): Any? =
        suspendCall(cont) { kotlinx.coroutines.withTimeoutOrNull(timeMillis, block.asScopeBlock<Any?>()) }

    @JvmStatic fun delay(timeMillis: Long, cont: Continuation<Any?>): Any? = suspendCall(cont) { kotlinx.coroutines.delay(timeMillis) }

    suspend fun coroutineScope(block: Function2<*, *, *>): Any? = kotlinx.coroutines.coroutineScope(block.asScopeBlock<Any?>())
}

/** launch$default: mask 3 leaves the context (when null) and the start mode at their defaults. */
object LaunchHelpers {
    @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block.asScopeBlock())
}

/**
 * Base of suspend lambdas written as plain classes: invoking one with a receiver and a
 * continuation runs run(receiver) as a real suspending call. The constructors of those written
 * for the app take a trailing completion, which stays unused.
 */
abstract class SuspendBlock : SuspendFunction2 {
    abstract suspend fun run(receiver: Any?): Any?
    override fun h(o: Any?, o1: Any?): Any? = CoroutineHelpers.suspendCall(o1 as Continuation<Any?>) { run(o) }
}

/** Runs a suspend lambda object in the current coroutine, with scope as its receiver. */
suspend fun runLambda(scope: CoroutineScope, make: (Continuation<Any?>) -> Function2<Any?, Any?, Any?>): Any? =
    suspendCoroutineUninterceptedOrReturn { cont -> make(cont).invoke(scope, cont) }

/**
 * A continuation that is resumed once: getResult gives the result when it came first, else the
 * suspended marker, and a later resume goes on to the delegate. Cancelling the job resumes it with
 * a CancellationException.
 */
class CancellableContinuationHandle(val resumeMode: Int, private val delegate: Continuation<Any?>) : Continuation<Any?> {
    private val state = AtomicReference<Any?>(UNDECIDED)
    override val context get() = delegate.context

    @OptIn(InternalCoroutinesApi::class)
    fun initCancellability() {
        context[Job]?.invokeOnCompletion(onCancelling = true) { if (it != null) resumeWith(Result.failure(CancellationException("Job was cancelled", it))) }
    }

    fun getResult(): Any? {
        if (state.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED
        @Suppress("UNCHECKED_CAST")
        return (state.get() as Result<Any?>).getOrThrow()
    }

    override fun resumeWith(result: Result<Any?>) {
        if (state.compareAndSet(UNDECIDED, result)) return
        if (state.compareAndSet(SUSPENDED, RESUMED)) delegate.resumeWith(result)
    }

    private companion object {
        val UNDECIDED = Any()
        val SUSPENDED = Any()
        val RESUMED = Any()
    }
}

object ContinuationHelpers {
    /** The continuation wrapped by its context's dispatcher, so resuming it dispatches. */
    fun intercepted(cont: Continuation<Any?>): Continuation<Any?> =
        cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
}

class NothingValueException : RuntimeException()

class ResultFailure(@JvmField val exception: Throwable)

object MapHelpers {
    /** The capacity of a hash map that holds the given number of entries without growing. */
    fun mapCapacity(expectedSize: Int): Int = if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1f).toInt()
}
