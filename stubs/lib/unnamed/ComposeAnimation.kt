/*
 * Stand-ins for Compose animation: AnimatedValue is Animatable, whose state f holds the current
 * value, f(cont, v) snaps to v and animateTo moves to the target in frames; Dp is Dp and PackedValue
 * an Offset packed in a Long; Interaction has PressInteraction, HoverInteraction and
 * FocusInteraction; ElevationAnimation.animate animates a button elevation with the spec that the
 * interactions pick, and ButtonElevation is the button-elevation type.
 * PendingAnimation moves a node's value to a target read from its modifier's settings, with the
 * host's timing. ColorValue is Compose's Color, an ARGB colour packed in the high 32 bits.
 */
package unnamed

import java.lang.Float.floatToRawIntBits
import java.lang.Float.intBitsToFloat
import kotlin.coroutines.Continuation
import kotlinx.coroutines.delay

class AnimationSpec(@JvmField val durationMillis: Int)

/** defaultSpec is a spring's timing; fadeOut is AnimatedVisibility's exit transition. */
object AnimationSpecs {
    @JvmField val defaultSpec = AnimationSpec(300)
    @JvmStatic fun fadeOut(spec: AnimationSpec, mask: Int) = FadeOut(spec.durationMillis.toLong())
}

data class Dp(@JvmField val value: Float) {
    companion object {
        @JvmStatic fun areEqual(a: Float, b: Float) = a == b
    }
}

data class PackedValue(@JvmField val packed: Long)

class AnimatedValue(initial: Any?) {
    @JvmField val f = ObservableState(initial)

    fun f(cont: Continuation<Any?>, value: Any?): Any? {
        f.value = value
        return Unit
    }

    suspend fun animate(target: Any?, durationMillis: Int) {
        val start = f.value
        val frames = maxOf(1, durationMillis / FRAME_MILLIS)
        for (frame in 1 until frames) {
            delay(FRAME_MILLIS.toLong())
            f.value = lerp(start, target, frame.toFloat() / frames)
        }
        delay(FRAME_MILLIS.toLong())
        f.value = target
    }

    companion object {
        const val FRAME_MILLIS = 16

        @JvmStatic fun animateTo(anim: AnimatedValue, target: Any?, spec: AnimationSpec, block: Any?, cont: Continuation<Any?>, mask: Int): Any? =
            CoroutineHelpers.suspendCall(cont) { anim.animate(target, spec.durationMillis) }

        private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

        private fun lerp(start: Any?, end: Any?, t: Float): Any? = when {
            start is Dp && end is Dp -> Dp(lerp(start.value, end.value, t))
            start is PackedValue && end is PackedValue -> {
                val x = lerp(intBitsToFloat((start.packed shr 32).toInt()), intBitsToFloat((end.packed shr 32).toInt()), t)
                val y = lerp(intBitsToFloat(start.packed.toInt()), intBitsToFloat(end.packed.toInt()), t)
                PackedValue((floatToRawIntBits(x).toLong() shl 32) or (floatToRawIntBits(y).toLong() and 0xffffffffL))
            }
            else -> start
        }
    }
}

interface Interaction
class PressInteraction(@JvmField val position: Long) : Interaction
class HoverInteraction : Interaction
class FocusInteraction : Interaction

class ButtonElevation

object ElevationAnimation {
    /** Animates to target with the incoming spec of to, else the outgoing spec of from, else snaps. */
    @JvmStatic fun animate(anim: AnimatedValue, target: Float, from: Interaction?, to: Interaction?, cont: Continuation<Any?>): Any? = CoroutineHelpers.suspendCall(cont) {
        val duration = if (to != null) 90 else if (from != null) 150 else 0
        if (duration > 0) anim.animate(Dp(target), duration) else anim.f.value = Dp(target)
    }
}

class ColorValue(@JvmField val a: Long) {
    companion object {
        /** The ARGB int of a colour packed in the high 32 bits. */
        @JvmStatic fun toArgb(color: Long): Int = (color ushr 32).toInt()
    }
}

class NodeTarget {
    var value: Any? = null
}

class ModifierConfig(val settings: ReadableValue<Any?>)
class MotionSpec(val durationMillis: Long)
interface CompletionListener

class AnimationHost {
    var running = 0
}

/** Moves target (its second node argument) to value after spec's duration, and gives the value it reached. */
class PendingAnimation(
    val node: NodeTarget,
    val value: Any?,
    val startDelay: Int,
    val target: NodeTarget,
    val spec: MotionSpec,
    val host: AnimationHost,
    val notify: Boolean
) {
    fun run(cont: Continuation<Any?>): Any? = CoroutineHelpers.suspendCall(cont) {
        host.running++
        try {
            delay(startDelay + spec.durationMillis)
            target.value = value
        } finally {
            host.running--
        }
        target.value ?: Unit
    }
}
