/*
 * Moves animatable's fraction to targetFraction as a resumable state machine. If the two fractions
 * already match, it finishes at once. Otherwise it sets the value directly through animatable.f
 * when animate is false, or runs zv0.a with animationSpec when it is true. resumeState records
 * which of those two suspension points was left (1 or 2), and any other non-zero value reports a
 * resume before invoke. h builds a fresh copy through q and runs it.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class FractionAnimationCoroutine(
    val animatable: qh,
    val targetFraction: Float,
    val animate: Boolean,
    host: iq?,
    val animationSpec: ap1,
    completion: Continuation<Any?>
) : SuspendLambdaBase(2, completion), SuspendFunction2 {

    override fun h(o: Any?, o1: Any?): Any? =
        (create(o1 as Continuation<Any?>, o as CoroutineScope) as FractionAnimationCoroutine).invokeSuspend(Unit)

    override fun create(id: Continuation<Any?>, o: Any?): Continuation<Any?> =
        FractionAnimationCoroutine(animatable, targetFraction, animate, null, animationSpec, id)

    override fun invokeSuspend(o: Any?): Any? {
        val coroutineSuspended: Any? = COROUTINE_SUSPENDED
        if (resumeState.toInt() != 0) {
            if (resumeState.toInt() == 1 || resumeState.toInt() == 2) {
                ResultHelpers.throwOnFailure(o)
            } else {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        } else {
            ResultHelpers.throwOnFailure(o)
            val currentFraction = (animatable.f.value as fr0).k
            if (!fr0.b(currentFraction, targetFraction)) {
                if (!animate) {
                    val fr = fr0(targetFraction)
                    resumeState = 1
                    if (animatable.f(this, fr) === coroutineSuspended) {
                        return coroutineSuspended
                    }
                } else {
                    val currentFraction2 = (animatable.f.value as fr0).k
                    // The animation object passed on depends on whether the current fraction
                    // equals 0 or 1; any other fraction passes null.
                    val animation: ap1? = if (fr0.b(currentFraction2, 0.0f)) {
                        n53(0L)
                    } else if (fr0.b(currentFraction2, 1.0f)) {
                        eh1()
                    } else if (fr0.b(currentFraction2, 0.0f)) {
                        s51()
                    } else null

                    resumeState = 2
                    if (zv0.a(animatable, targetFraction, animation, animationSpec, this) === coroutineSuspended) {
                        return coroutineSuspended
                    }
                }
            }
        }
        return Unit
    }

    var resumeState: Byte = 0
}
