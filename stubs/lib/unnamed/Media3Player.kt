/*
 * Stand-in for Media3's ExoPlayer (ExoPlayerImpl) and everything its release() touches. It decodes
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

/**
 * ExoPlayerImpl; states 1 idle, 2 buffering, 3 ready, 4 ended. Calls must come from the building looper. The app
 * reads some members under their short names: l the internal player, s the analytics collector, u the
 * bandwidth meter, E the device-id listener, D the stuck-player detector, q0 the playback info, U the owned surface.
 */
class ExoPlayerImpl(builder: ExoPlayerBuilder) : ExoPlayerAdapter {
    private val looper = Looper.myLooper() ?: Looper.getMainLooper()
    private val context = builder.context.applicationContext
    private val mediaSourceFactory = builder.mediaSourceFactorySupplier()
    private val client = OkHttpClient()
    @JvmField val listeners = ListenerSet()
    @JvmField val applicationHandler = HandlerWrapper(looper)
    @JvmField val l = PlayerInternal()
    @JvmField val s = AnalyticsCollector(HandlerWrapper(looper))
    @JvmField val u = BandwidthMeter()
    @JvmField val audioBecomingNoisyManager = AudioBecomingNoisyManager(context, applicationHandler) { setPlayWhenReady(false) }
    @JvmField val wakeLockManager = StayAwakeManager()
    @JvmField val wifiLockManager = StayAwakeManager()
    @JvmField val E = if (Build.VERSION.SDK_INT >= 34) VirtualDeviceIdListener(context, applicationHandler) else null
    @JvmField val D = StuckPlayerDetector(this, HandlerWrapper(looper), 30_000L)
    @JvmField var q0 = PlaybackInfo(Timeline(emptyList()), MediaPeriodId(Any()))
    @JvmField var U: Surface? = null
    @JvmField var currentCueGroup = CueGroup.EMPTY_TIME_ZERO
    @JvmField var playerReleased = false
    private var parameters = TrackSelectionParameters.DEFAULT
    private var openSource: (() -> Call)? = null
    private var loadGeneration = 0
    private var lastIsPlaying = false
    var playWhenReady = false
        private set
    val playbackState get() = q0.state
    val currentMediaItem get() = q0.a.items.firstOrNull()

    init {
        u.eventDispatcher.listeners.add(HandlerAndListener(s))
        listeners.add(D.listener)
    }

    override fun setActive(active: Boolean) = setPlayWhenReady(active)
    fun isPlaying() = playbackState == 3 && playWhenReady
    fun getTrackSelectionParameters() = parameters
    fun setTrackSelectionParameters(parameters: TrackSelectionParameters) { if (!released()) this.parameters = parameters }
    fun seekToDefaultPosition() { if (!released()) q0 = q0.copy(s = 0L, q = 0L, r = 0L) } // the live edge, 0 here
    fun stop() { if (!released()) stopPlayback() }
    fun removeSurfaceCallbacks() {} // no SurfaceHolder or TextureView is ever attached

    fun verifyApplicationThread() = check(Thread.currentThread() === looper.thread) {
        "Player is accessed on the wrong thread: '${Thread.currentThread().name}', expected '${looper.thread.name}'"
    }

    fun removeListener(listener: PlayerListener) {
        verifyApplicationThread()
        listeners.remove(listener)
    }

    /** Stops loading; the item becomes the whole timeline, in state IDLE. */
    fun setMediaItem(item: MediaItem) {
        if (released()) return
        val config = item.localConfiguration!!
        val factory = mediaSourceFactory.dataSourceFactoryFor(config)
        openSource = { factory.open(client, config.uri) }
        q0 = PlaybackInfo(Timeline(listOf(item)), MediaPeriodId(item), q0.state)
        stopPlayback()
    }

    /** From IDLE, BUFFERING until the playback thread's GET of the item's URI answers. */
    override fun prepare() {
        if (released() || playbackState != 1) return
        val open = openSource
        val generation = ++loadGeneration
        setState(if (open == null) 4 else 2)
        open?.let { l.load(it()) { code, error -> applicationHandler.post { onLoaded(generation, code, error) } } }
        listeners.flush()
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        if (released()) return
        this.playWhenReady = playWhenReady
        updatePlayingFlags()
        listeners.flush()
    }

    /** Drops the current load (a later answer is ignored), reports error if any and goes IDLE. */
    internal fun stopPlayback(error: PlaybackException? = null) {
        loadGeneration++
        l.cancel()
        if (error != null) listeners.queue { it.onPlayerError(error) }
        setState(1)
        listeners.flush()
    }

    private fun onLoaded(generation: Int, code: Int, error: IOException?) {
        if (generation != loadGeneration || playerReleased) return
        if (code !in 200..299) {
            val errorCode = if (error == null) 2004 else 2001 // IO_BAD_HTTP_STATUS, IO_NETWORK_CONNECTION_FAILED
            return stopPlayback(PlaybackException(error?.message ?: "HTTP $code", error, errorCode))
        }
        listeners.queue { it.onTracksChanged() }
        setState(3)
        listeners.flush()
    }

    private fun released() = playerReleased.also { verifyApplicationThread() }

    private fun setState(state: Int) {
        if (state == playbackState) return
        q0 = maskPlaybackState(q0, state)
        listeners.queue { it.onPlaybackStateChanged(state) }
        updatePlayingFlags()
    }

    private fun updatePlayingFlags() {
        val awake = playWhenReady && playbackState in 2..3
        wakeLockManager.setStayAwake(awake)
        wifiLockManager.setStayAwake(awake)
        val playing = isPlaying()
        if (playing == lastIsPlaying) return
        lastIsPlaying = playing
        audioBecomingNoisyManager.setEnabled(playing)
        listeners.queue { it.onIsPlayingChanged(playing) }
    }

    companion object {
        init { MediaLibraryInfo.registerModule("media3.exoplayer") }
        fun maskPlaybackState(info: PlaybackInfo, state: Int) = info.copy(state = state)
    }
}

/** ExoPlayerImplInternal: owns the playback thread, runs loads there and quits on MSG_RELEASE (7). */
class PlayerInternal {
    @JvmField val s: Looper = HandlerThread("ExoPlayer:Playback").apply { start() }.looper
    @JvmField var Q = false
    @JvmField val handler = HandlerWrapper(s) { message -> (message.what == 7).also { if (it) release(message.obj as ConditionVariable) } }
    private var call: Call? = null

    private fun release(condition: ConditionVariable) {
        condition.open()
        s.quit()
    }

    /** Runs call on the playback thread; onResult gets the HTTP status, or -1 and the network failure. */
    fun load(call: Call, onResult: (Int, IOException?) -> Unit) {
        this.call = call
        handler.post { try { call.execute().use { onResult(it.code, null) } } catch (e: IOException) { onResult(-1, e) } }
    }

    fun cancel() = call?.cancel()
}

/**
 * ListenerSet, used on the application looper only: an event goes to the listeners present when it was queued
 * and still present; events queued while others are delivered run after them, in order. After release() none run.
 */
class ListenerSet {
    private val listeners = CopyOnWriteArraySet<PlayerListener>()
    private val queued = ArrayDeque<() -> Unit>()
    private val flushing = ArrayDeque<() -> Unit>()
    private var released = false
    fun add(listener: PlayerListener) { if (!released) listeners.add(listener) }
    fun remove(listener: PlayerListener) = listeners.remove(listener)

    /** sendEvent; eventFlag names the event for Media3's onEvents, which this set does not offer. */
    fun sendEvent(eventFlag: Int, event: (PlayerListener) -> Unit) {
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

    fun release() {
        released = true
        listeners.clear()
    }
}

/** HandlerWrapper (SystemHandlerWrapper); removeCallbacksAndMessages() drops everything pending. */
class HandlerWrapper(looper: Looper, callback: Handler.Callback? = null) {
    @JvmField val handler = Handler(looper, callback)
    fun obtainMessage(what: Int, obj: Any?) = SystemMessage(handler.obtainMessage(what, obj))
    fun post(runnable: Runnable) = handler.post(runnable)
    fun removeCallbacksAndMessages() = handler.removeCallbacksAndMessages(null)

    class SystemMessage(private val message: Message) {
        fun sendToTarget() = message.sendToTarget()
    }
}

/** ConditionVariable; blockUninterruptible(timeoutMs) waits through interrupts and says whether it opened. */
class ConditionVariable(tag: Byte) {
    private val latch = CountDownLatch(1)
    fun open() = latch.countDown()

    fun blockUninterruptible(timeoutMs: Long): Boolean {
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
class ReleaseTimeoutEvent(tag: Byte) : (PlayerListener) -> Unit {
    override fun invoke(listener: PlayerListener) =
        listener.onPlayerError(PlaybackException("Player release timed out", null, 1003))
}

/** AudioBecomingNoisyManager: while enabled, ACTION_AUDIO_BECOMING_NOISY runs onNoisy (a pause). */
class AudioBecomingNoisyManager(
    private val context: Context, private val handler: HandlerWrapper, private val onNoisy: () -> Unit
) : BroadcastReceiver() {
    private var registered = false
    fun disable() = setEnabled(false)

    fun setEnabled(enabled: Boolean) {
        if (enabled == registered) return
        registered = enabled
        if (!enabled) return context.unregisterReceiver(this)
        context.registerReceiver(this, IntentFilter(ACTION_AUDIO_BECOMING_NOISY), null, handler.handler)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_AUDIO_BECOMING_NOISY) onNoisy()
    }
}

/** WakeLockManager or WifiLockManager in the default WAKE_MODE_NONE: tracks stayAwake, takes no lock. */
class StayAwakeManager {
    @JvmField var stayAwake = false
    fun setStayAwake(stayAwake: Boolean) { this.stayAwake = stayAwake }
}

/** VirtualDeviceIdChangeListener (API 34+): l holds the context; deviceIdConsumer follows its device id. */
class VirtualDeviceIdListener(context: Context, handler: HandlerWrapper) {
    @JvmField val l = WeakReference(context)
    @JvmField val deviceIdConsumer = DeviceIdConsumer(context.deviceId)

    init {
        context.registerDeviceIdChangeListener({ handler.post(it) }, deviceIdConsumer)
    }
}

class DeviceIdConsumer(@JvmField var deviceId: Int) : IntConsumer {
    override fun accept(deviceId: Int) { this.deviceId = deviceId }
}

/** StuckPlayerDetector: a player that stays BUFFERING for timeoutMs fails with ERROR_CODE_TIMEOUT. */
class StuckPlayerDetector(@JvmField val player: ExoPlayerImpl, @JvmField val handler: HandlerWrapper, timeoutMs: Long) {
    @JvmField val listener = PlaybackStateListener { state ->
        handler.removeCallbacksAndMessages()
        if (state == 2) handler.handler.postDelayed(::stuck, timeoutMs)
    }

    private fun stuck() = player.stopPlayback(PlaybackException("Player stuck buffering", null, 1003))
}

class PlaybackStateListener(private val onState: (Int) -> Unit) : PlayerListener {
    override fun onPlaybackStateChanged(state: Int) = onState(state)
}

/** DefaultBandwidthMeter, its event dispatcher and a HandlerAndListener (b listener, c released). */
class BandwidthMeter { @JvmField val eventDispatcher = EventDispatcher() }
class EventDispatcher { @JvmField val listeners = CopyOnWriteArrayList<HandlerAndListener>() }
class HandlerAndListener(@JvmField val b: Any) { @JvmField var c = false }

/** DefaultAnalyticsCollector, a bandwidth-meter listener; AnalyticsReleaseTask releases it on its handler r. */
class AnalyticsCollector(@JvmField val r: HandlerWrapper) { @JvmField var released = false }

class AnalyticsReleaseTask(private val collector: AnalyticsCollector, tag: Byte) : Runnable {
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
class Timeline(@JvmField val items: List<MediaItem>) {
    fun p() = items.isEmpty()
    fun b(uid: Any) = items.indexOfFirst { it === uid }
    fun o() = items.size
}

class MediaPeriodId(@JvmField val a: Any)

/** CueGroup.EMPTY_TIME_ZERO, Util.DEVICE_DEBUG_INFO, Media3's Log (its i) and Assertions. */
object CueGroup { @JvmField val EMPTY_TIME_ZERO = emptyList<CharSequence>() }
object DeviceDebugInfo { @JvmField val value = "${Build.DEVICE}, ${Build.MODEL}, ${Build.MANUFACTURER}, ${Build.VERSION.SDK_INT}" }
object Media3Log { fun i(tag: String, message: String) { Log.i(tag, message) } }

object Assertions {
    fun checkState(expression: Boolean) = check(expression)
    fun checkState(message: String, expression: Boolean) = check(expression) { message }
}

/** MediaLibraryInfo: registeredModulesString lists the registered modules, guarded by the class lock. */
object MediaLibraryInfo {
    @JvmField var registeredModulesString = "media3.common"
    private val modules = hashSetOf("media3.common")
    fun registerModule(name: String) = synchronized(MediaLibraryInfo::class.java) { if (modules.add(name)) registeredModulesString += ", $name" }
}
