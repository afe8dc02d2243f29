/*
 * Moves animatable's fraction to targetFraction as a resumable state machine. If the two fractions
 * already match, it finishes at once. Otherwise it sets the value directly through animatable.f
 * when animate is false, or runs ElevationAnimation.animate with animationSpec when it is true.
 * resumeState records which of those two suspension points was left (1 or 2), and any other
 * non-zero value reports a resume before invoke. h builds a fresh copy through create and runs it.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class FractionAnimationCoroutine(
    val animatable: AnimatedValue,
    val targetFraction: Float,
    val animate: Boolean,
    host: ButtonElevation?,
    val animationSpec: Interaction,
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
            val currentFraction = (animatable.f.value as Dp).value
            if (!Dp.areEqual(currentFraction, targetFraction)) {
                if (!animate) {
                    val fr = Dp(targetFraction)
                    resumeState = 1
                    if (animatable.f(this, fr) === coroutineSuspended) {
                        return coroutineSuspended
                    }
                } else {
                    val currentFraction2 = (animatable.f.value as Dp).value
                    // The animation object passed on depends on whether the current fraction
                    // equals 0 or 1; any other fraction passes null.
                    val animation: Interaction? = if (Dp.areEqual(currentFraction2, 0.0f)) {
                        PressInteraction(0L)
                    } else if (Dp.areEqual(currentFraction2, 1.0f)) {
                        HoverInteraction()
                    } else if (Dp.areEqual(currentFraction2, 0.0f)) {
                        FocusInteraction()
                    } else null

                    resumeState = 2
                    if (ElevationAnimation.animate(animatable, targetFraction, animation, animationSpec, this) === coroutineSuspended) {
                        return coroutineSuspended
                    }
                }
            }
        }
        return Unit
    }

    var resumeState: Byte = 0
}
