/*
 * Stand-ins for Compose's tap gestures: a pointer scope that hands out pointer events one at a
 * time, awaitEachGesture (on CommonUtils, an R8-merged holder that also carries Kotlin's areEqual),
 * the press scope, and the gesture blocks of detectTapAndPress (TapGestureBlock) and
 * detectTapGestures with long press (TapPressBlock).
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PointerEvent(val pressed: Boolean, val position: Long, val uptimeMillis: Long)

interface PointerScope {
    suspend fun awaitPointerEvent(): PointerEvent
}

interface OffsetCallback : (Long) -> Unit
typealias TapCallback = OffsetCallback

interface PressHandler {
    suspend fun press(scope: PressScope, position: Long)
}
typealias PressListener = PressHandler

class PressScope(val pointerScope: PointerScope) {
    private var released = CompletableDeferred<Boolean>()

    fun reset() {
        released = CompletableDeferred()
    }

    fun release(upNotCancelled: Boolean) = released.complete(upNotCancelled)

    suspend fun tryAwaitRelease() = released.await()
}

object CommonUtils {
    @JvmStatic fun areEqual(a: Any?, b: Any?) = a == b

    /** Runs block for one gesture after another until cancelled. */
    fun awaitEachGesture(scope: PointerScope, block: SuspendBlock, cont: Continuation<Any?>): Any? = CoroutineHelpers.suspendCall(cont) {
        while (currentCoroutineContext().isActive) block.run(scope)
    }
}

private suspend fun PointerScope.await(pressed: Boolean): PointerEvent {
    while (true) awaitPointerEvent().let { if (it.pressed == pressed) return it }
}

/** One press: onPress runs from its down in scope; gives the down and the up. */
private suspend fun PointerScope.press(scope: CoroutineScope, pressScope: PressScope, onPress: PressHandler): Pair<PointerEvent, PointerEvent> {
    val down = await(true)
    pressScope.reset()
    scope.launch { onPress.press(pressScope, down.position) }
    val up = await(false)
    pressScope.release(true)
    return down to up
}

/** One tap: onPress runs from the down, and onTap gets the up. */
class TapGestureBlock(
    val scope: CoroutineScope,
    val onTap: TapCallback?,
    val onPress: PressListener,
    val pressScope: PressScope,
    completion: Continuation<Any?>?
) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val (_, up) = (receiver as PointerScope).press(scope, pressScope, onPress)
        onTap?.invoke(up.position)
    }
}

/** One tap or long press: onPress runs from the down; a short press goes to onTap, a long one to onLongPress. */
class TapPressBlock(
    val scope: CoroutineScope,
    val pressScope: PressScope,
    val onLongPress: OffsetCallback?,
    val onPress: PressHandler,
    val onTap: OffsetCallback?,
    completion: Continuation<Any?>?
) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val (down, up) = (receiver as PointerScope).press(scope, pressScope, onPress)
        if (up.uptimeMillis - down.uptimeMillis >= LONG_PRESS_MILLIS) onLongPress?.invoke(down.position) else onTap?.invoke(up.position)
    }

    companion object {
        const val LONG_PRESS_MILLIS = 400L
    }
}
