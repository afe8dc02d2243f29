/*
 * Drives playback of one channel at a time and publishes every status change to stateFlow, which
 * readers see read-only as stateHolder. startLoading increments generation and launches a load
 * job. handleErrorCode takes a load result and either stores the stream sources and calls
 * prepareAndPlay, or turns a server error code into a failure status, a delayed reload or a retry
 * countdown. retryCurrentSource retries each source once, then moves to the next source, and
 * finally falls back to stopAndScheduleRetry and startCountdown. Delayed work captures generation
 * so it can tell when a newer load has replaced its channel.
 */
package unnamed

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Shader
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PlayerController(
    application: Application,
    val preferences: AppPreferences,
    val scope: CoroutineScope,
    val repository: ChannelsViewModel
) {
    /**
     * Starts with no channel, Idle status and empty lists. Every later change goes through update,
     * so readers of stateHolder only see whole-state replacements.
     */
    @JvmField val stateFlow = StateFlowHolder(PlayerUiState(null, Idle, emptyList(), null))
    @JvmField val stateHolder = ReadonlyStateFlow(stateFlow, null)
    @JvmField val player: ExoPlayerImpl
    val sessionManager: MediaSession
    /**
     * Stream sources for the current channel. prepareAndPlay reads sources[sourceIndex], so
     * sourceIndex must be within 0..lastIndex whenever it is called.
     */
    @JvmField var sources = emptyList<StreamSource>()
    var sourceIndex = 0
    /**
     * Failure count per source index. It is cleared on a fresh load, or when new sources replace
     * the list without keepIndex.
     */
    val retryCounts = mutableMapOf<Int, Int>()
    /**
     * Index into RETRY_INTERVALS_MINUTES. Values past the end fall back to the last interval.
     */
    var speedIndex = 0
    /**
     * Incremented by every startLoading, so work holding an older value can tell that its channel
     * was replaced.
     */
    var generation = 0
    var loadJob: Job? = null
    var progressJob: Job? = null
    var pendingJob: Job? = null
    /**
     * When false, startCountdown still records RetryScheduled but starts no timer job.
     */
    @JvmField var isForeground = true
    var dataSaverEnabled = false
    val connectivityManager =
        application.getSystemService(ConnectivityManager::class.java)

    val networkCallback = PlayerNetworkCallback(this)

    init {
        val builder = ExoPlayerBuilder(application)
        val targetBufferBytes = HashMap<String, Int>()
        targetBufferBytes[PlayerId.PRELOAD.name] = 144179200
        // Each call pairs a named buffer duration with the one it is checked against, for example
        // maxBufferMs 15000 against minBufferMs 2000.
        DefaultLoadControl.assertGreaterOrEqual(500, 0, "bufferForPlaybackMs", "0")
        DefaultLoadControl.assertGreaterOrEqual(1500, 0, "bufferForPlaybackAfterRebufferMs", "0")
        DefaultLoadControl.assertGreaterOrEqual(2000, 500, "minBufferMs", "bufferForPlaybackMs")
        DefaultLoadControl.assertGreaterOrEqual(2000, 1500, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
        DefaultLoadControl.assertGreaterOrEqual(15000, 2000, "maxBufferMs", "minBufferMs")
        val loadControl = DefaultLoadControl(
            DefaultAllocator(2.toByte()), 2000, 2000, 15000, 15000, 500, 500, 1500, 1500, false, targetBufferBytes
        )
        // builder.buildCalled stays false until after the last option is set below, so every configuration
        // step runs before the builder is marked.
        Assertions.checkState(!builder.buildCalled)
        builder.loadControlSupplier = InstanceSupplier(loadControl, 2.toByte())

        val dataSourceFactory = DefaultDataSourceFactory(application, 10.toByte())
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, DefaultExtractorsFactory())
        val subtitleFactory = DefaultHttpDataSourceFactory(2.toByte())
        subtitleFactory.userAgent = Util.getUserAgent(application)
        subtitleFactory.allowCrossProtocolRedirects = true
        mediaSourceFactory.b = subtitleFactory
        val delegate = mediaSourceFactory.a
        // A new factory invalidates the delegate's cached source factories.
        if (subtitleFactory !== delegate.n) {
            delegate.n = subtitleFactory
            delegate.l.clear()
            delegate.m.clear()
        }
        Assertions.checkState(!builder.buildCalled)
        builder.mediaSourceFactorySupplier = InstanceSupplier(mediaSourceFactory, 3.toByte())
        Assertions.checkState(!builder.buildCalled)
        builder.buildCalled = true
        player = ExoPlayerImpl(builder)

        val sessionBuilder = MediaSessionBuilder(application, SessionPlayer(this, player))
        Assertions.checkState(!sessionBuilder.j)
        sessionBuilder.j = true
        // Below API 27 the limit is raised to at least 320 dp in pixels, for example 960 at a
        // density of 3.
        var maxBitmapSize = SessionBitmapDefaults.MAX_BITMAP_SIZE.get() as Int
        val sdk = Build.VERSION.SDK_INT
        val context = sessionBuilder.a
        if (sdk < 27) {
            maxBitmapSize = maxOf(
                maxBitmapSize,
                TypedValue.applyDimension(1, 320f, context.resources.displayMetrics).toInt()
            )
        }
        var loader = sessionBuilder.f
        if (loader == null) {
            val baseLoader = DataSourceBitmapLoader(context)
            // Twice the limit minus one, so a limit of 1024 gives 2047.
            baseLoader.l = (maxBitmapSize shl 1) - 1
            loader = CacheBitmapLoader(baseLoader)
            sessionBuilder.f = loader
        }
        var wrappedLoader: BitmapLoader = DataSourceBitmapLoader(loader, maxBitmapSize, 8.toByte())
        sessionBuilder.f = wrappedLoader
        if (sdk == 29) {
            // Size limits derived from the display are computed once and shared.
            val cache = MediaSessionBuilder.displayBitmapLimits
            var limits = cache.get()
            if (limits == null) {
                val display = context.getSystemService(WindowManager::class.java)!!.defaultDisplay
                val size = Point()
                display.getSize(size)
                val realSize = Point()
                display.getRealSize(realSize)
                val y = realSize.y
                val x = realSize.x
                // Builds the other orientation by swapping the real size and subtracting the part
                // not in the usable size. A real size of 1080x2400 with a usable size of 1080x2340
                // gives 2400x1020. The bounds then become max(180, 390) = 390 and max(400, 170) =
                // 400.
                val rotated = Point(y - (x - size.x), x - (y - size.y))
                val bounds = intArrayOf(
                    maxOf(size.x / 6, size.y / 6),
                    maxOf(rotated.x / 6, rotated.y / 6)
                )
                limits = DisplayBitmapLimits(bounds, 2)
                cache.set(limits)
            }
            wrappedLoader = DisplayLimitingBitmapLoader(wrappedLoader, limits, 6.toByte())
            sessionBuilder.f = wrappedLoader
        }
        sessionBuilder.f = BitmapLoaderAdapter(wrappedLoader, 7.toByte())

        sessionManager = MediaSession(
            context,
            sessionBuilder.b,
            sessionBuilder.g,
            sessionBuilder.h,
            sessionBuilder.i,
            sessionBuilder.c,
            sessionBuilder.d,
            sessionBuilder.e,
            sessionBuilder.f
        )

        player.listeners.add(PlayerEventListener(this))

        // A registration failure is swallowed, so the controller still works, only without network
        // callbacks.
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (_: Throwable) {}
    }

    /**
     * Sets the player's data-saver track-selection flag, which is on only while data saving
     * is enabled and the active network is metered.
     */
    fun applyDataSaver() {
        val metered = connectivityManager?.isActiveNetworkMetered == true
        val restrict = dataSaverEnabled && metered
        val parametersBuilder = TrackSelectionParametersBuilder(player.getTrackSelectionParameters() as TrackSelectionParameters)
        parametersBuilder.forceLowestBitrate = restrict
        player.setTrackSelectionParameters(TrackSelectionParameters(parametersBuilder))
    }

    fun setPlaybackStatus(status: PlaybackError) {
        // Cancels the pending job first, so it is not left running after the stop.
        pendingJob?.cancel(null)
        player.stop()
        stateFlow.update { it.copy(status = Failed(status)) }
    }

    suspend fun handleErrorCode(
        channel: Channel,
        success: Boolean,
        newSources: List<StreamSource>,
        errorCode: String?,
        keepIndex: Boolean
    ) {
        // Only a success with at least one source plays. A success with an empty list falls
        // through to the error-code branch, where a null code schedules a retry.
        if (success && newSources.isNotEmpty()) {
            sources = newSources
            if (!keepIndex) {
                sourceIndex = 0
                retryCounts.clear()
            }
            // Keeps an index saved from a previous list valid: index 3 with a new list of two
            // sources becomes 1.
            sourceIndex = sourceIndex.coerceIn(0, sources.lastIndex)
            prepareAndPlay(channel)
            return
        }
        when (errorCode) {
            "not_in_package" -> {
                val itemId = channel.id
                repository.uiState.update { state ->
                    val subscription = state.subscription
                    if (subscription != null) {
                        // If no list is stored yet, the currently locked channels seed it before
                        // the new id is added. Without a subscription, the state is left
                        // unchanged.
                        val ids = subscription.lockedChannelIds
                            ?: state.channels().filter { it.isLocked }.map { it.id }
                        state.copy(subscription = subscription.copy(lockedChannelIds = ids + itemId))
                    } else {
                        state
                    }
                }
                setPlaybackStatus(PlaybackError.NotInPackage)
            }
            "slow_down" -> {
                setPlaybackStatus(PlaybackError.SlowDown)
                // The status is shown first. After 8 seconds the channel is reloaded only if no
                // startLoading ran in between.
                val gen = generation
                delay(8000L)
                if (gen == generation) {
                    startLoading(channel, false)
                }
            }
            "unsupported" -> setPlaybackStatus(PlaybackError.Unsupported)
            "premium" -> setPlaybackStatus(PlaybackError.Premium)
            "expired" -> {
                // The first expired code triggers a refresh load that keeps the status and retry
                // counts. A second one arriving before a non-refresh startLoading resets the flag
                // goes to the retry countdown instead.
                if (!expiredNotified) {
                    expiredNotified = true
                    startLoading(channel, true)
                } else {
                    stopAndScheduleRetry()
                }
            }
            "renew" -> {
                repository.uiState.update {
                    // Clearing validUntil keeps the rest of the subscription, and a null
                    // subscription stays null.
                    it.copy(subscription = it.subscription?.copy(validUntil = null))
                }
                setPlaybackStatus(PlaybackError.Renew)
            }
            "not_found" -> {
                setPlaybackStatus(PlaybackError.NotFound)
                val itemId = channel.id
                val allItems = repository.getAvailableServers()
                val index = allItems.indexOfFirst { it.id == itemId }
                val remaining = allItems.filter { it.id != itemId }
                val nextItem = if (remaining.isEmpty()) {
                    null
                } else {
                    // Picks the channel that moves into the removed one's place, or the new last
                    // one if it was at the end. Removing C from [A, B, C] picks B, removing A also
                    // picks B, and an id not in the list picks the first channel.
                    remaining[if (index >= 0) index.coerceAtMost(remaining.size - 1) else 0]
                }
                repository.uiState.update {
                    it.copy(retainedIds = it.retainedIds + itemId, suggestedServer = nextItem)
                }
                // The follow-up job starts only when a next channel exists, and it receives the
                // removed id and that channel.
                if (nextItem != null) {
                    LaunchHelpers.launch(
                        repository.viewModelScope,
                        null,
                        NextChannelTask(repository, itemId, nextItem, null, 6.toByte()),
                        3
                    )
                }
            }
            else -> stopAndScheduleRetry()
        }
    }

    fun hasInternet(): Boolean {
        // Without a connectivity manager the network is assumed available. With no active network
        // it is reported as unavailable.
        val cm = connectivityManager ?: return true
        val network = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(network)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    fun startLoading(channel: Channel, refresh: Boolean) {
        // The new generation is taken before the old jobs are cancelled, so anything still holding
        // the previous value is already stale.
        val gen = ++generation
        loadJob?.cancel(null)
        progressJob?.cancel(null)
        // A refresh keeps the player, the shown status and the retry counts. Only a fresh load
        // resets them and shows Loading for the channel.
        if (!refresh) {
            retryCounts.clear()
            expiredNotified = false
            player.stop()
            stateFlow.update { PlayerUiState(channel, Loading, emptyList(), null) }
        }
        // The load job receives gen together with the channel and the refresh flag.
        loadJob = LaunchHelpers.launch(scope, null, SourcesLoadTask(this, channel, gen, refresh, null), 3)
    }

    fun retryCurrentSource() {
        val item = stateFlow.value.channel
        if (item != null && sources.isNotEmpty()) {
            // Being offline takes precedence and is not counted as an attempt.
            if (!hasInternet()) {
                setUnavailable()
                return
            }
            // Each source gets one retry. The first failure of source 0 replays it, the second
            // moves to source 1, and the second failure of the last source starts the countdown.
            val count = (retryCounts[sourceIndex] ?: 0) + 1
            retryCounts[sourceIndex] = count
            if (count < 2) {
                prepareAndPlay(item)
            } else if (sourceIndex < sources.lastIndex) {
                sourceIndex++
                prepareAndPlay(item)
            } else {
                stopAndScheduleRetry()
            }
        }
    }

    fun startCountdown() {
        progressJob?.cancel(null)
        // speedIndex 1 gives 30 minutes; any index past the end, such as 5, gives 60.
        val interval = RETRY_INTERVALS_MINUTES.getOrElse(speedIndex) { RETRY_INTERVALS_MINUTES.last() }
        stateFlow.update { it.copy(status = RetryScheduled(interval)) }
        // The status is recorded even in the background, so setForeground can start the countdown
        // later.
        if (!isForeground) return
        val gen = generation
        progressJob = LaunchHelpers.launch(scope, null, RetryCountdownTask(interval, gen, this, null), 3)
    }

    fun setForeground(foreground: Boolean) {
        isForeground = foreground
        if (!foreground) {
            progressJob?.cancel(null)
        } else if (stateFlow.value.status is RetryScheduled) {
            // Coming back to the foreground calls startCountdown again, which launches a new timer
            // job.
            startCountdown()
        }
    }

    fun prepareAndPlay(channel: Channel) {
        // Throws if sources is empty or sourceIndex is out of range, so callers must set both
        // first.
        val source = sources[sourceIndex]
        // The format match ignores case. Anything other than mpd, dash or mp4, including an empty
        // format, is treated as HLS.
        val mimeType = when (source.format.lowercase()) {
            "mpd", "dash" -> "application/dash+xml"
            "mp4" -> "video/mp4"
            else -> "application/x-mpegURL"
        }

        val clippingBuilder = ClippingConfigurationBuilder()
        val drmBuilder = DrmConfigurationBuilder()
        val streamKeys = Collections.emptyList<Any>()
        val subtitles = ImmutableList.EMPTY
        val liveBuilder = LiveConfigurationBuilder()
        val requestMetadata = RequestMetadata.EMPTY
        // A null url leaves the request without its playback uri part.
        val uri = source.url?.let(Uri::parse)

        val metadataBuilder = MediaMetadataBuilder()
        metadataBuilder.a = channel.name
        metadataBuilder.b = "Sample Streams"
        metadataBuilder.s = true
        if (channel.logoUrl.isNullOrBlank()) {
            // No logo: draw the channel's initials on a gradient as artwork.
            val name = channel.name
            val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val scheme = AvatarArt.gradientColors(name)
            val start = scheme.k.a
            val end = scheme.l.a
            val shader = LinearGradient(
                0f, 0f, 256f, 256f,
                ColorValue.toArgb(start), ColorValue.toArgb(end), Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, 0f, 256f, 256f, Paint().apply { setShader(shader) })
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 97.28f
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
            }
            // Ascent is negative, so subtracting the average of ascent and descent centres the
            // glyphs vertically on 128.
            val y = 128f - (textPaint.ascent() + textPaint.descent()) / 2f
            canvas.drawText(AvatarArt.initials(name), 128f, y, textPaint)
            // The artwork is stored as PNG bytes in the metadata rather than as a uri.
            val bytes = ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
            metadataBuilder.b(bytes, 3)
        } else {
            metadataBuilder.n = Uri.parse(channel.logoUrl)
        }
        val metadata = MediaMetadata(metadataBuilder)

        Assertions.checkState(drmBuilder.licenseUri == null || drmBuilder.scheme != null)
        val request = MediaItem(
            "",
            ClippingProperties(clippingBuilder),
            uri?.let {
                LocalConfiguration(
                    it,
                    mimeType,
                    if (drmBuilder.scheme != null) DrmConfiguration(drmBuilder) else null,
                    null,
                    streamKeys,
                    null,
                    subtitles,
                    -9223372036854775807L
                )
            },
            LiveConfiguration(liveBuilder),
            metadata,
            requestMetadata
        )

        player.setMediaItem(request)
        player.prepare()
        player.setPlayWhenReady(true)

        pendingJob?.cancel(null)
        // Replaces any earlier pending job and tags the new one with the current generation.
        pendingJob = LaunchHelpers.launch(scope, null, StallWatchTask(generation, this, null), 3)
    }

    fun setUnavailable() {
        pendingJob?.cancel(null)
        // Unlike stopAndScheduleRetry, this neither calls stop nor starts a countdown; it only
        // shows Offline.
        player.setPlayWhenReady(false)
        stateFlow.update { it.copy(status = Offline) }
    }

    fun stopAndScheduleRetry() {
        pendingJob?.cancel(null)
        player.stop()
        startCountdown()
    }

    fun togglePlayPause() {
        if (player.isPlaying()) {
            player.setPlayWhenReady(false)
            // Only pausing sets a status here. The resume branch leaves playbackStatus as it is.
            stateFlow.update { it.copy(status = Paused) }
        } else {
            player.seekToDefaultPosition()
            player.setPlayWhenReady(true)
        }
    }

    /** Picks the stream source of that index as the quality and plays it; null is automatic. */
    fun setQuality(quality: Int?) {
        stateFlow.update { it.copy(quality = quality) }
        val channel = stateFlow.value.channel ?: return
        if (quality != null && quality in sources.indices && quality != sourceIndex) {
            sourceIndex = quality
            prepareAndPlay(channel)
        }
    }

    /**
     * Reset by each non-refresh startLoading, which limits expired handling to one refresh per
     * load.
     */
    var expiredNotified = false

    companion object {
        /**
         * Retry waits in minutes, indexed by speedIndex.
         */
        val RETRY_INTERVALS_MINUTES = listOf(15, 30, 60)
    }
}
