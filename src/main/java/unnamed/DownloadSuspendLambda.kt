/*
 * Runs one of three suspend bodies chosen by kind, all driven by timeMillis: sending the value to
 * a TimedStateHolder's sink, animating an AnimatedValue toward a PackedValue built from it with
 * the default spec, or waiting on the shared DownloadTracker for a download in a DownloadManager.
 * invoke has create copy target, value and kind into a fresh instance, then starts it with Unit.
 * started records that the suspending call has been made, so a resumed call goes straight to its
 * result, or rethrows the failure it was resumed with.
 */
package unnamed

import android.app.DownloadManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class DownloadSuspendLambda : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    var started: Boolean = false
    val kind: Byte
    val firstArg: Any
    val timeMillis: Long

    constructor(target: Any, value: Long, id: Continuation<Any?>, kind: Byte) : super(2, id) {
        this.kind = kind
        this.firstArg = target
        this.timeMillis = value
    }

    /**
     * The scope p1 is only cast and is never stored, since none of the bodies reads it.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val id = p2 as Continuation<Any?>
        return (create(id, scope) as DownloadSuspendLambda).invokeSuspend(Unit)
    }

    override fun create(id: Continuation<Any?>, p1: Any?): Continuation<Any?> {
        return when (kind.toInt()) {
            0 -> DownloadSuspendLambda(firstArg as TimedStateHolder, timeMillis, id, 0)
            1 -> DownloadSuspendLambda(firstArg as AnimatedValue, timeMillis, id, 1)
            else -> DownloadSuspendLambda(firstArg as DownloadManager, timeMillis, id, 2)
        }
    }

    override fun invokeSuspend(obj: Any): Any? {
        val unit: Any = Unit
        val suspended = COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                if (started) {
                    ResultHelpers.throwOnFailure(obj)
                    return unit
                }
                val sink = (firstArg as TimedStateHolder).sink
                started = true
                if (sink.send(timeMillis, this) === suspended) {
                    return suspended
                }
                return unit
            }
            1 -> {
                if (started) {
                    ResultHelpers.throwOnFailure(obj)
                    return unit
                }
                val animatedValue = firstArg as AnimatedValue
                val target = PackedValue(timeMillis)
                val spec = AnimationSpecs.defaultSpec
                started = true
                if (AnimatedValue.animateTo(animatedValue, target, spec, null, this, 12) === suspended) {
                    return suspended
                }
                return unit
            }
            else -> {
                // Unlike kinds 0 and 1, this body returns the download result, which arrives in
                // obj on resumption.
                if (started) {
                    ResultHelpers.throwOnFailure(obj)
                    return obj
                }
                val tracker = DownloadTracker.shared
                val downloadManager = firstArg as DownloadManager
                started = true
                // The result is passed back unchanged unless it is the suspended marker.
                val result = tracker.awaitDownload(downloadManager, timeMillis, this)
                if (result === suspended) {
                    return suspended
                }
                return result
            }
        }
    }
}
