/*
 * Stand-ins for the Kotlin and kotlinx.coroutines names the recovered code uses: the continuation
 * (id0, CoroutineContinuation), scope (re0, c31, k50, CoroutineScopeHandle), job (ot3, JobHandle),
 * suspended marker (se0, CoroutineState), Unit (ja4, UnitValue), a mutex, a reference holder and a
 * cancellable continuation are the real types or plain copies of them; by3 is SuspendLambdaBase
 * under its short member names, ha1/SuspendFunction2 and ia1 are Function2 and Function3, and the
 * helpers that take their continuation by hand (withContext, withTimeoutOrNull, delay, launch, a
 * channel send, a flow's collect) hand on to kotlinx.coroutines. The stdlib helpers at the end are
 * the collection and string functions that the backend bodies call under other names.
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

typealias CoroutineContinuation = Continuation<Any?>
typealias id0 = CoroutineContinuation
typealias CoroutineScopeHandle = CoroutineScope
typealias re0 = CoroutineScope
typealias c31 = CoroutineScope
typealias k50 = CoroutineScope
typealias JobHandle = Job
typealias ot3 = Job

object CoroutineState {
    @JvmField val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
typealias se0 = CoroutineState

object UnitValue {
    val INSTANCE get() = this
    val a get() = this
}
typealias ja4 = UnitValue

object ErrorHelper {
    @JvmStatic fun throwIllegalState(message: String): Nothing = throw IllegalStateException(message)
    @JvmStatic fun o(message: String): Nothing = throwIllegalState(message)
}
typealias wy0 = ErrorHelper

/** Function2 under the name the suspend lambdas implement; h is invoke. */
interface SuspendFunction2 : Function2<Any?, Any?, Any?> {
    fun h(o: Any?, o1: Any?): Any?
    override fun invoke(p1: Any?, p2: Any?): Any? = h(p1, p2)
}
typealias ha1 = SuspendFunction2

/** Function3 under its short name; f is invoke. */
interface ia1 : Function3<Any?, Any?, Any?, Any?> {
    fun f(o: Any?, o1: Any?, o2: Any?): Any?
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = f(p1, p2, p3)
}

/**
 * The resume loop of Kotlin's BaseContinuationImpl: step runs the body with the raw result and,
 * unless it suspended, the completion is resumed with the outcome, walking up a chain of lambdas.
 * The context is the completion's.
 */
abstract class ContinuationLoop(private val completion: CoroutineContinuation?) : CoroutineContinuation {
    protected abstract fun step(result: Any?): Any?

    override val context: CoroutineContext get() = completion?.context ?: EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param = result
        while (true) {
            val next = current.completion
            val outcome = try {
                val value = current.step(param.exceptionOrNull()?.let { sv1.failure(it) } ?: param.getOrNull())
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

/** SuspendLambdaBase under its short member names: q is create and s is invokeSuspend. */
abstract class by3(arity: Int, completion: id0?) : SuspendLambdaBase(arity, completion) {
    open fun q(id: id0, o: Any?): id0 = super.create(id, o)
    abstract fun s(o: Any?): Any?
    override fun create(completion: CoroutineContinuation, value: Any?): CoroutineContinuation = q(completion, value)
    override fun invokeSuspend(result: Any?): Any? = s(result)
}

/** Job.cancel under its short name. */
fun Job.c(cause: CancellationException?) = cancel(cause)

/** SendChannel.send for a caller that passes its continuation by hand. */
fun <E> SendChannel<E>.send(element: E, cont: CoroutineContinuation): Any? =
    CoroutineHelpers.suspendCall(cont) { send(element) }

/** Flow.collect for a caller that passes its continuation by hand. */
fun <T> Flow<T>.collect(collector: FlowCollector<T>, cont: CoroutineContinuation): Any? =
    CoroutineHelpers.suspendCall(cont) { collect(collector) }

@Suppress("UNCHECKED_CAST")
fun <T> Function2<*, *, *>.asScopeBlock() = this as suspend CoroutineScope.() -> T

object CoroutineHelpers {
    /** Runs a real suspending call for a caller that passes its continuation by hand. */
    fun suspendCall(cont: CoroutineContinuation, call: suspend () -> Any?): Any? =
        call.startCoroutineUninterceptedOrReturn(cont)

    @JvmStatic fun withContext(context: CoroutineContext, block: Function2<*, *, *>, cont: CoroutineContinuation): Any? =
        suspendCall(cont) { kotlinx.coroutines.withContext(context, block.asScopeBlock<Any?>()) }
}

/** launch$default: mask 3 leaves the context (when null) and the start mode at their defaults. */
object LaunchHelpers {
    @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block.asScopeBlock())
    @JvmStatic fun U(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int) =
        launch(scope, context, block, mask)
}
typealias q73 = LaunchHelpers

/** withTimeoutOrNull with the continuation passed by hand. */
object ex1 {
    @JvmStatic fun y(timeMillis: Long, block: Function2<*, *, *>, cont: id0): Any? =
        CoroutineHelpers.suspendCall(cont) { withTimeoutOrNull(timeMillis, block.asScopeBlock<Any?>()) }
}

/** An R8-merged static holder: r is delay with the continuation passed by hand, R a Compose colour's ARGB int. */
object nc {
    @JvmStatic fun r(timeMillis: Long, cont: id0): Any? = CoroutineHelpers.suspendCall(cont) { delay(timeMillis) }
    @JvmStatic fun R(color: Long): Int = (color ushr 32).toInt()
}

/**
 * Base of suspend lambdas written as plain classes: invoking one with a receiver and a
 * continuation runs run(receiver) as a real suspending call. The constructors of those written
 * for the recovered code take a trailing completion, which stays unused.
 */
abstract class SuspendBlock : SuspendFunction2 {
    abstract suspend fun run(receiver: Any?): Any?
    override fun h(o: Any?, o1: Any?): Any? = CoroutineHelpers.suspendCall(o1 as CoroutineContinuation) { run(o) }
}

/** Runs a suspend lambda object in the current coroutine, with scope as its receiver. */
suspend fun runLambda(scope: CoroutineScope, make: (CoroutineContinuation) -> Function2<Any?, Any?, Any?>): Any? =
    suspendCoroutineUninterceptedOrReturn { cont -> make(cont).invoke(scope, cont) }

typealias ObjectHolder = kotlin.jvm.internal.Ref.ObjectRef<Any?>

fun MutexLock(): Mutex = Mutex()

object ContinuationHelpers {
    /** The continuation wrapped by its context's dispatcher, so resuming it dispatches. */
    fun intercepted(cont: CoroutineContinuation): CoroutineContinuation =
        cont.context[ContinuationInterceptor]?.interceptContinuation(cont) ?: cont
}

/**
 * A continuation that is resumed once: getResult gives the result when it came first, else the
 * suspended marker, and a later resume goes on to the delegate. Cancelling the job resumes it with
 * a CancellationException.
 */
class CancellableContinuationHandle(val resumeMode: Int, private val delegate: CoroutineContinuation) : CoroutineContinuation {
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

class NothingValueException : RuntimeException()

class ResultFailure(@JvmField val exception: Throwable)

object CollectionHelpers {
    fun setOfArray(elements: Array<out Any?>): Set<Any?> = elements.toSet()
}

object IterableHelpers {
    fun <T> toSet(iterable: Iterable<T>): Set<T> = iterable.toSet()
}

fun IntProgressionRange(start: Int, endInclusive: Int, step: Int) = IntProgression.fromClosedRange(start, endInclusive, step)

object MapHelpers {
    /** The capacity of a hash map that holds the given number of entries without growing. */
    fun mapCapacity(expectedSize: Int): Int = if (expectedSize < 3) expectedSize + 1 else (expectedSize / 0.75f + 1f).toInt()
}

object StringHelpers {
    fun trim(text: String): CharSequence = text.trim()
}

object yv3 {
    fun H(text: String): Long? = text.toLongOrNull()
}

object rv3 {
    fun Q(text: CharSequence?): Boolean = text.isNullOrBlank()
}

object StringUtils {
    @JvmStatic fun isBlank(text: String) = text.isBlank()
    @JvmStatic fun takeLast(text: String, count: Int) = text.takeLast(count)
}
