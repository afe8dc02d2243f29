/*
 * The small suspend classes run through the real coroutine machinery: the update-download wait, a
 * closable scope and a failed close, the fraction animation and the resume-before-invoke error.
 */
package unnamed

import android.app.DownloadManager
import android.net.Uri
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@RunWith(RobolectricTestRunner::class)
class SuspendPiecesTest {
    /**
     * Runs a hand-written start function under runBlocking: the function gets the current
     * continuation, and its direct return value is the result unless it suspends, in which case
     * runBlocking waits for c to be resumed.
     */
    private fun run(start: (CoroutineScope, Continuation<Any?>) -> Any?): Any? =
        runBlocking { suspendCoroutineUninterceptedOrReturn { cont -> start(this, cont) } }

    @Test
    fun updateDownloadWaitGivesTheOutcome() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)!!
        // Queues a request and sets its final status in the shadow before the wait starts, so the
        // wait sees that status straight away.
        fun download(status: Int): Long {
            val id = manager.enqueue(DownloadManager.Request(Uri.parse("http://localhost/app.apk")))
            Shadow.extract<ShadowDownloadManager>(manager).getRequest(id).let { Shadow.extract<ShadowDownloadManager.ShadowRequest>(it) }.setStatus(status)
            return id
        }
        val ok = download(DownloadManager.STATUS_SUCCESSFUL)
        val failed = download(DownloadManager.STATUS_FAILED)
        // A successful download must give true and a failed one false.
        assertEquals(true, run { scope, c -> DownloadSuspendLambda(manager, ok, c, 2).invoke(scope, c) })
        assertEquals(false, run { scope, c -> DownloadSuspendLambda(manager, failed, c, 2).invoke(scope, c) })
    }

    @Test
    fun scopeClosesOnceRefusesASecondCloseAndPassesOnAFailedClose() {
        val scope = ClosableScope(Dispatchers.Default)
        // The first close marks the scope closed, and a second close throws IllegalStateException
        // with the fixed message.
        run { _, c -> ScopeCloseSuspendLambda(3, c).invoke(scope, null, c) }
        assertTrue(scope.closed.get())
        val error = assertThrows(IllegalStateException::class.java) {
            run { _, c -> ScopeCloseSuspendLambda(3, c).invoke(scope, null, c) }
        }
        assertEquals("This scope has already been closed.", error.message)
        // This closer suspends for 1 ms and then throws, so the IOException has to travel through
        // a resumed continuation to the caller.
        val failingCloser = object : SuspendCloser {
            override fun close(cont: Continuation<Any?>): Any? =
                suspend { delay(1); throw IOException("close failed") }.startCoroutineUninterceptedOrReturn(cont)
        }
        val failure = assertThrows(IOException::class.java) {
            run { _, c -> ScopeCloseSuspendLambda(failingCloser, c).invoke(null, null, c) }
        }
        assertEquals("close failed", failure.message)
    }

    @Test
    fun fractionMovesToItsTargetAtOnceOrAnimated() {
        val changes = mutableListOf<Any?>()
        val animatable = AnimatedValue(Dp(0f))
        // Records a value only for reports about animatable.f; the observer is removed at the end
        // so it does not outlive the test.
        val observer: (Any) -> Unit = { if (it === animatable.f) changes += animatable.f.value }
        StateObservers.add(observer)
        // Animation off moves straight to the target with exactly one change, to 2.
        run { scope, c -> FractionAnimationCoroutine(animatable, 2f, false, null, HoverInteraction(), c).h(scope, c) }
        assertEquals(listOf(Dp(2f)), changes)
        // Animation on goes through more than two recorded values and ends at 4; asking for 4
        // again keeps the very same value object.
        run { scope, c -> FractionAnimationCoroutine(animatable, 4f, true, null, HoverInteraction(), c).h(scope, c) }
        assertTrue(changes.size > 2)
        assertEquals(Dp(4f), animatable.f.value)
        val settled = animatable.f.value
        run { scope, c -> FractionAnimationCoroutine(animatable, 4f, true, null, HoverInteraction(), c).h(scope, c) }
        assertSame(settled, animatable.f.value)
        StateObservers.remove(observer)
    }

    @Test
    fun resumeBeforeInvokeIsReported() {
        val coroutine = FractionAnimationCoroutine(AnimatedValue(Dp(0f)), 1f, false, null, HoverInteraction(), Continuation(Dispatchers.Default) {})
        // With resumeState set to 3 before any invoke, invokeSuspend throws IllegalStateException
        // with the coroutine runtime's resume-before-invoke message.
        coroutine.resumeState = 3
        val error = assertThrows(IllegalStateException::class.java) { coroutine.invokeSuspend(Unit) }
        assertEquals("call to 'resume' before 'invoke' with coroutine", error.message)
    }
}
