/*
 * Stand-in for Media3's ExoPlayer (ExoPlayerImpl, w01) and everything its release() touches. It decodes
 * nothing: prepare() GETs the item's URI on the playback thread and a 2xx answer counts as READY.
 * Byte arguments are R8's class-merging tags and select nothing.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Surface
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.function.IntConsumer
import okhttp3.Call
import okhttp3.OkHttpClient

interface PlayerListener {
    fun onPlaybackStateChanged(state: Int) {}
    fun onIsPlayingChanged(isPlaying: Boolean) {}
    fun onTracksChanged() {}
    fun onPlayerError(error: PlaybackException) {}
}

class PlaybackException(message: String, cause: Throwable?, val errorCode: Int) : Exception(message, cause)

/** The player as the app's Java code sees it. */
interface ExoPlayerAdapter {
    fun prepare()
    fun setActive(active: Boolean)
}

/** ExoPlayerImpl; states 1 idle, 2 buffering, 3 ready, 4 ended. Calls must come from the building looper. */
class w01(builder: f01) : ExoPlayerAdapter {
    private val looper = Looper.myLooper() ?: Looper.getMainLooper()
    private val context = builder.context.applicationContext
    private val mediaSourceFactory = builder.c()
    private val client = OkHttpClient()
    @JvmField val m = ListenerSet()
    @JvmField val j = ry3(looper)
    @JvmField val l = PlayerInternal()
    @JvmField val s = AnalyticsCollector(ry3(looper))
    @JvmField val u = BandwidthMeter()
    @JvmField val y = AudioBecomingNoisyManager(context, j) { i(false) }
    @JvmField val z = StayAwakeManager()
    @JvmField val A = StayAwakeManager()
    @JvmField val E = if (Build.VERSION.SDK_INT >= 34) VirtualDeviceIdListener(context, j) else null
    @JvmField val D = StuckPlayerDetector(this, ry3(looper), 30_000L)
    @JvmField var q0 = PlaybackInfo(Timeline(emptyList()), MediaPeriodId(Any()))
    @JvmField var U: Surface? = null
    @JvmField var f0 = lf0.d
    @JvmField var j0 = false
    private var parameters = vm0.DEFAULT
    private var openSource: (() -> Call)? = null
    private var loadGeneration = 0
    private var isPlaying = false
    var playWhenReady = false
        private set
    val playbackState get() = q0.state
    val currentMediaItem get() = q0.a.items.firstOrNull()

    init {
        u.c.l.add(ht(s))
        m.a(D.c)
    }

    override fun prepare() = b()
    override fun setActive(active: Boolean) = i(active)
    fun v() = playbackState == 3 && playWhenReady
    fun F0() = parameters
    fun u0(parameters: vm0) { if (!released()) this.parameters = parameters }
    fun V() { if (!released()) q0 = q0.copy(s = 0L, q = 0L, r = 0L) } // seekToDefaultPosition: the live edge, 0 here
    fun stop() { if (!released()) stopPlayback() }
    fun l1() {} // removeSurfaceCallbacks: no SurfaceHolder or TextureView is ever attached

    fun x1() = check(Thread.currentThread() === looper.thread) {
        "Player is accessed on the wrong thread: '${Thread.currentThread().name}', expected '${looper.thread.name}'"
    }

    fun h0(listener: PlayerListener) {
        x1()
        m.remove(listener)
    }

    /** setMediaItem: stops loading; the item becomes the whole timeline, in state IDLE. */
    fun j0(item: na2) {
        if (released()) return
        val config = item.localConfiguration!!
        val factory = mediaSourceFactory.dataSourceFactoryFor(config)
        openSource = { factory.open(client, config.uri) }
        q0 = PlaybackInfo(Timeline(listOf(item)), MediaPeriodId(item), q0.state)
        stopPlayback()
    }

    /** prepare: from IDLE, BUFFERING until the playback thread's GET of the item's URI answers. */
    fun b() {
        if (released() || playbackState != 1) return
        val open = openSource
        val generation = ++loadGeneration
        setState(if (open == null) 4 else 2)
        open?.let { l.load(it()) { code, error -> j.e { onLoaded(generation, code, error) } } }
        m.flush()
    }

    fun i(playWhenReady: Boolean) {
        if (released()) return
        this.playWhenReady = playWhenReady
        updatePlayingFlags()
        m.flush()
    }

    /** Drops the current load (a later answer is ignored), reports error if any and goes IDLE. */
    internal fun stopPlayback(error: PlaybackException? = null) {
        loadGeneration++
        l.cancel()
        if (error != null) m.queue { it.onPlayerError(error) }
        setState(1)
        m.flush()
    }

    private fun onLoaded(generation: Int, code: Int, error: IOException?) {
        if (generation != loadGeneration || j0) return
        if (code !in 200..299) {
            val errorCode = if (error == null) 2004 else 2001 // IO_BAD_HTTP_STATUS, IO_NETWORK_CONNECTION_FAILED
            return stopPlayback(PlaybackException(error?.message ?: "HTTP $code", error, errorCode))
        }
        m.queue { it.onTracksChanged() }
        setState(3)
        m.flush()
    }

    private fun released() = j0.also { x1() }

    private fun setState(state: Int) {
        if (state == playbackState) return
        q0 = g1(q0, state)
        m.queue { it.onPlaybackStateChanged(state) }
        updatePlayingFlags()
    }

    private fun updatePlayingFlags() {
        val awake = playWhenReady && playbackState in 2..3
        z.b(awake)
        A.b(awake)
        val playing = v()
        if (playing == isPlaying) return
        isPlaying = playing
        y.setEnabled(playing)
        m.queue { it.onIsPlayingChanged(playing) }
    }

    companion object {
        init { oa2.register("media3.exoplayer") }
        fun g1(info: PlaybackInfo, state: Int) = info.copy(state = state) // maskPlaybackState
    }
}

/** ExoPlayerImplInternal: owns the playback thread, runs loads there and quits on MSG_RELEASE (7). */
class PlayerInternal {
    @JvmField val s: Looper = HandlerThread("ExoPlayer:Playback").apply { start() }.looper
    @JvmField var Q = false
    @JvmField val q = ry3(s) { message -> (message.what == 7).also { if (it) release(message.obj as qa0) } }
    private var call: Call? = null

    private fun release(condition: qa0) {
        condition.a()
        s.quit()
    }

    /** Runs call on the playback thread; onResult gets the HTTP status, or -1 and the network failure. */
    fun load(call: Call, onResult: (Int, IOException?) -> Unit) {
        this.call = call
        q.e { try { call.execute().use { onResult(it.code, null) } } catch (e: IOException) { onResult(-1, e) } }
    }

    fun cancel() = call?.cancel()
}

/**
 * ListenerSet, used on the application looper only: an event goes to the listeners present when it was queued
 * and still present; events queued while others are delivered run after them, in order. After d() none run.
 */
class ListenerSet {
    private val listeners = CopyOnWriteArraySet<PlayerListener>()
    private val queued = ArrayDeque<() -> Unit>()
    private val flushing = ArrayDeque<() -> Unit>()
    private var released = false
    fun a(listener: PlayerListener) { if (!released) listeners.add(listener) }
    fun remove(listener: PlayerListener) = listeners.remove(listener)

    /** sendEvent; eventFlag names the event for Media3's onEvents, which this set does not offer. */
    fun e(eventFlag: Int, event: (PlayerListener) -> Unit) {
        queue(event)
        flush()
    }

    fun queue(event: (PlayerListener) -> Unit) {
        val snapshot = listeners.toList()
        queued.addLast { snapshot.forEach { if (!released && it in listeners) event(it) } }
    }

    fun flush() {
        val recursive = flushing.isNotEmpty()
        flushing.addAll(queued)
        queued.clear()
        if (recursive) return
        while (flushing.isNotEmpty()) {
            flushing.first().invoke()
            flushing.removeFirst()
        }
    }

    fun d() {
        released = true
        listeners.clear()
    }
}

/** HandlerWrapper: c(what, obj).b() sends a message, e posts, f drops everything pending. */
class ry3(looper: Looper, callback: Handler.Callback? = null) {
    @JvmField val h = Handler(looper, callback)
    fun c(what: Int, obj: Any?) = SystemMessage(h.obtainMessage(what, obj))
    fun e(runnable: Runnable) = h.post(runnable)
    fun f() = h.removeCallbacksAndMessages(null)

    class SystemMessage(private val message: Message) {
        fun b() = message.sendToTarget()
    }
}

/** ConditionVariable: a() opens it; b(timeoutMs) waits through interrupts and says whether it opened. */
class qa0(tag: Byte) {
    private val latch = CountDownLatch(1)
    fun a() = latch.countDown()

    fun b(timeoutMs: Long): Boolean {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        var interrupted = false
        while (true) {
            try {
                return latch.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                    .also { if (interrupted) Thread.currentThread().interrupt() }
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
    }
}

/** The event release() sends as EVENT_PLAYER_ERROR when the playback thread did not stop in time. */
class kk0(tag: Byte) : (PlayerListener) -> Unit {
    override fun invoke(listener: PlayerListener) =
        listener.onPlayerError(PlaybackException("Player release timed out", null, 1003))
}

/** AudioBecomingNoisyManager: while enabled, ACTION_AUDIO_BECOMING_NOISY runs onNoisy (a pause). */
class AudioBecomingNoisyManager(
    private val context: Context, private val handler: ry3, private val onNoisy: () -> Unit
) : BroadcastReceiver() {
    private var registered = false
    fun l() = setEnabled(false)

    fun setEnabled(enabled: Boolean) {
        if (enabled == registered) return
        registered = enabled
        if (!enabled) return context.unregisterReceiver(this)
        context.registerReceiver(this, IntentFilter(ACTION_AUDIO_BECOMING_NOISY), null, handler.h)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_AUDIO_BECOMING_NOISY) onNoisy()
    }
}

/** WakeLockManager or WifiLockManager in the default WAKE_MODE_NONE: tracks stayAwake, takes no lock. */
class StayAwakeManager {
    @JvmField var stayAwake = false
    fun b(stayAwake: Boolean) { this.stayAwake = stayAwake }
}

/** VirtualDeviceIdChangeListener (API 34+): m follows the context's device id. */
class VirtualDeviceIdListener(context: Context, handler: ry3) {
    @JvmField val l = WeakReference(context)
    @JvmField val m = u01(context.deviceId)

    init {
        context.registerDeviceIdChangeListener({ handler.e(it) }, m)
    }
}

class u01(@JvmField var a: Int) : IntConsumer {
    override fun accept(deviceId: Int) { a = deviceId }
}

/** StuckPlayerDetector: a player that stays BUFFERING for timeoutMs fails with ERROR_CODE_TIMEOUT. */
class StuckPlayerDetector(@JvmField val b: w01, @JvmField val g: ry3, timeoutMs: Long) {
    @JvmField val c = bw3 { state ->
        g.f()
        if (state == 2) g.h.postDelayed(::stuck, timeoutMs)
    }

    private fun stuck() = b.stopPlayback(PlaybackException("Player stuck buffering", null, 1003))
}

class bw3(private val onState: (Int) -> Unit) : PlayerListener {
    override fun onPlaybackStateChanged(state: Int) = onState(state)
}

/** DefaultBandwidthMeter, its event dispatcher and a HandlerAndListener (b listener, c released). */
class BandwidthMeter { @JvmField val c = EventDispatcher() }
class EventDispatcher { @JvmField val l = CopyOnWriteArrayList<ht>() }
class ht(@JvmField val b: Any) { @JvmField var c = false }

/** DefaultAnalyticsCollector, a bandwidth-meter listener; t(s, 15) releases it on its handler r. */
class AnalyticsCollector(@JvmField val r: ry3) { @JvmField var released = false }

class t(private val collector: AnalyticsCollector, tag: Byte) : Runnable {
    override fun run() { collector.released = true }
}

/** PlaybackInfo: timeline a, period b, p sleepingForOffload; q buffered, s current, r total buffered µs. */
data class PlaybackInfo(
    val a: Timeline, val b: MediaPeriodId, val state: Int = 1, val loadingPeriodId: MediaPeriodId = b,
    var q: Long = 0L, var s: Long = 0L, var r: Long = 0L, val p: Boolean = false
) {
    fun a() = copy(p = false) // copyWithEstimatedPosition: nothing plays, so the position stays
    fun c(periodId: MediaPeriodId) = copy(loadingPeriodId = periodId)
}

/** One window and period per media item; the item is its period's uid. */
class Timeline(@JvmField val items: List<na2>) {
    fun p() = items.isEmpty()
    fun b(uid: Any) = items.indexOfFirst { it === uid }
    fun o() = items.size
}

class MediaPeriodId(@JvmField val a: Any)

/** CueGroup.EMPTY_TIME_ZERO, Util.DEVICE_DEBUG_INFO, Log.i, Assertions.checkState. */
object lf0 { @JvmField val d = emptyList<CharSequence>() }
object dc4 { @JvmField val a = "${Build.DEVICE}, ${Build.MODEL}, ${Build.MANUFACTURER}, ${Build.VERSION.SDK_INT}" }
object ac2 { fun w(tag: String, message: String) { Log.i(tag, message) } }

object px1 {
    fun w(expression: Boolean) = check(expression)
    fun v(message: String, expression: Boolean) = check(expression) { message }
}

/** MediaLibraryInfo: b lists the registered modules, guarded by the class lock. */
object oa2 {
    @JvmField var b = "media3.common"
    private val modules = hashSetOf("media3.common")
    fun register(name: String) = synchronized(oa2::class.java) { if (modules.add(name)) b += ", $name" }
}
