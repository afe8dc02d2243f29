/*
 * Keeps a splash screen showing for a minimum time before setting visibleState to true. If the
 * splash is already visible it returns at once. Otherwise it records the start time and calls
 * withTimeoutOrNull with 1500 ms and a ReadyConditionTask on readyState. After that call it waits
 * out whatever remains of 600 ms, and resumeState tells a resume which step it is returning to.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class SplashDelayCoroutine(
    val visibleState: MutableValue<Boolean>,
    val readyState: MutableValue<Boolean>,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), SuspendFunction2 {

    var startTime: Long = 0
    override fun h(o: Any?, o1: Any?): Any? =
        (create(o1 as Continuation<Any?>, o as CoroutineScope) as SplashDelayCoroutine).invokeSuspend(Unit)

    override fun create(id: Continuation<Any?>, o: Any?): Continuation<Any?> =
        SplashDelayCoroutine(visibleState, readyState, id)

    override fun invokeSuspend(o: Any?): Any? {
        val unit = Unit
        val coroutineSuspended = COROUTINE_SUSPENDED
        
        when (resumeState.toInt()) {
            0 -> {
                ResultHelpers.throwOnFailure(o)
                if (visibleState.value) return unit
                
                val startTime = System.currentTimeMillis()
                val conditionFlow = ReadyConditionTask(readyState, null, 0.toByte())
                
                // Stored in the field because the local does not survive suspension, and the 600
                // ms check after resuming reads the field.
                this.startTime = startTime
                resumeState = 1
                if (CoroutineHelpers.withTimeoutOrNull(1500L, conditionFlow, this) === coroutineSuspended) {
                    return coroutineSuspended
                }
            }
            1 -> {
                ResultHelpers.throwOnFailure(o)
            }
            2 -> {
                ResultHelpers.throwOnFailure(o)
                visibleState.value = true
                return unit
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        // The splash stays at least 600 ms in total.
        val elapsed = System.currentTimeMillis() - startTime
        // With 250 ms elapsed the remaining wait is 350 ms, and from 600 ms on the wait is
        // skipped.
        if (elapsed < 600L) {
            val remaining = 600L - elapsed
            this.startTime = startTime
            resumeState = 2
            if (CoroutineHelpers.delay(remaining, this) === coroutineSuspended) {
                return coroutineSuspended
            }
        }

        visibleState.value = true
        return unit
    }

    var resumeState: Byte = 0
}
