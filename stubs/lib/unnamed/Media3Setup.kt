/*
 * Stand-in for what PlayerController configures around Media3's ExoPlayer: ExoPlayer.Builder, DefaultLoadControl,
 * the data-source and media-source factories, track-selection parameters, MediaItem and MediaMetadata with their
 * builders, and MediaSession with its builder and bitmap loaders. Byte arguments are R8's class-merging tags.
 */
@file:Suppress("UNUSED_PARAMETER")

package unnamed

import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** ExoPlayer.Builder: the suppliers of the load control and the media-source factory. */
class ExoPlayerBuilder(@JvmField val context: Context) {
    @JvmField var buildCalled = false
    @JvmField var loadControlSupplier: (() -> DefaultLoadControl)? = null // the player buffers nothing, so it never asks for a load control
    @JvmField var mediaSourceFactorySupplier: () -> DefaultMediaSourceFactory = { DefaultMediaSourceFactory(DefaultDataSourceFactory(context, 0), DefaultExtractorsFactory()) }
}

/** The Supplier the builder's setters wrap their argument in. */
class InstanceSupplier<T>(private val value: T, tag: Byte) : () -> T {
    override fun invoke() = value
}

/** DefaultLoadControl, which keeps nothing because nothing is buffered. */
class DefaultLoadControl(
    allocator: DefaultAllocator, minBufferMs: Int, minBufferLocalMs: Int, maxBufferMs: Int, maxBufferLocalMs: Int,
    playbackMs: Int, playbackLocalMs: Int, rebufferMs: Int, rebufferLocalMs: Int, prioritizeTime: Boolean,
    targetBufferBytes: Map<String, Int>
) {
    companion object {
        fun assertGreaterOrEqual(value1: Int, value2: Int, name1: String, name2: String) =
            require(value1 >= value2) { "$name1 cannot be less than $name2" }
    }
}

class DefaultAllocator(tag: Byte)
class DefaultExtractorsFactory
class PlayerId(@JvmField val name: String) { companion object { @JvmField val PRELOAD = PlayerId("preload") } }

/** DataSource.Factory, as an opener of HTTP calls. */
interface DataSourceFactory {
    fun open(client: OkHttpClient, uri: Uri): Call
}

/** DefaultDataSource.Factory: reads through a default DefaultHttpDataSource.Factory. */
class DefaultDataSourceFactory(context: Context, tag: Byte) : DataSourceFactory {
    private val http = DefaultHttpDataSourceFactory(0)
    override fun open(client: OkHttpClient, uri: Uri) = http.open(client, uri)
}

/** DefaultHttpDataSource.Factory. */
class DefaultHttpDataSourceFactory(tag: Byte) : DataSourceFactory {
    @JvmField var userAgent: String? = null
    @JvmField var allowCrossProtocolRedirects = false

    override fun open(client: OkHttpClient, uri: Uri): Call {
        val request = Request.Builder().url(uri.toString())
        userAgent?.let { request.header("User-Agent", it) }
        return client.newBuilder().followSslRedirects(allowCrossProtocolRedirects).build().newCall(request.build())
    }
}

/** DefaultMediaSourceFactory: b = data-source factory; a caches, per content type, what sources read through. */
class DefaultMediaSourceFactory(dataSourceFactory: DataSourceFactory, extractorsFactory: DefaultExtractorsFactory) {
    @JvmField var b = dataSourceFactory
    @JvmField val a = DelegateFactoryLoader(dataSourceFactory)

    fun dataSourceFactoryFor(config: LocalConfiguration): DataSourceFactory {
        val type = when (config.mimeType) { "application/dash+xml" -> 0; "application/x-mpegURL" -> 2; else -> 4 }
        val current = a.n
        return a.m.getOrPut(type) { a.l.getOrPut(type) { { current } }() }
    }

    /** n = current data-source factory; l holds suppliers and m their factories, by content type. */
    class DelegateFactoryLoader(@JvmField var n: DataSourceFactory) {
        @JvmField val l = HashMap<Int, () -> DataSourceFactory>()
        @JvmField val m = HashMap<Int, DataSourceFactory>()
    }
}

/** Util.getUserAgent, from the package name. */
object Util {
    fun getUserAgent(context: Context) = "${context.packageName} (Linux;Android ${Build.VERSION.RELEASE}) AndroidXMedia3/1.11.1"
}

/** The player's track-selection parameters (DefaultTrackSelector.Parameters) and their Builder (buildUpon). */
class TrackSelectionParametersBuilder(parameters: TrackSelectionParameters) { @JvmField var forceLowestBitrate = parameters.forceLowestBitrate }

class TrackSelectionParameters private constructor(@JvmField val forceLowestBitrate: Boolean) {
    constructor(builder: TrackSelectionParametersBuilder) : this(builder.forceLowestBitrate)
    companion object { @JvmField val DEFAULT = TrackSelectionParameters(false) }
}

/** MediaItem, its LocalConfiguration and its other parts (clipping, DRM, live, request) with their builders. */
class MediaItem(mediaId: String, clipping: ClippingProperties, val localConfiguration: LocalConfiguration?, live: LiveConfiguration, val metadata: MediaMetadata, request: RequestMetadata)
class LocalConfiguration(
    val uri: Uri, val mimeType: String?, drm: DrmConfiguration?, ads: Any?, streamKeys: List<*>, customCacheKey: String?,
    subtitles: List<*>, imageDurationMs: Long
)
class ClippingConfigurationBuilder
class ClippingProperties(builder: ClippingConfigurationBuilder)
class DrmConfigurationBuilder {
    @JvmField var scheme: UUID? = null
    @JvmField var licenseUri: Uri? = null
}
class DrmConfiguration(builder: DrmConfigurationBuilder)
class LiveConfigurationBuilder
class LiveConfiguration(builder: LiveConfigurationBuilder)
class RequestMetadata private constructor() { companion object { @JvmField val EMPTY = RequestMetadata() } }
object ImmutableList { @JvmField val EMPTY = emptyList<Nothing>() } // Guava's ImmutableList.of()

/** MediaMetadata.Builder: a title, b artist, s isPlayable, n artwork URI; b(bytes, type) sets the artwork data. */
class MediaMetadataBuilder {
    @JvmField var a: CharSequence? = null
    @JvmField var b: CharSequence? = null
    @JvmField var s: Boolean? = null
    @JvmField var n: Uri? = null
    @JvmField var artworkData: ByteArray? = null
    fun b(bytes: ByteArray, type: Int) = apply { artworkData = bytes.clone() }
}

class MediaMetadata(builder: MediaMetadataBuilder) {
    val title = builder.a
    val artworkData = builder.artworkData
    val artworkUri = builder.n
}

/** MediaSession.Builder: a context, b id, c callback, d/e token/session extras, f bitmap loader, g player,
 *  h session activity, i playIfSuppressed, j buildCalled; displayBitmapLimits caches the display-derived limits. */
class MediaSessionBuilder(@JvmField val a: Context, player: Any) {
    @JvmField var b = ""
    @JvmField var c: Any? = null
    @JvmField var d: Bundle = Bundle.EMPTY
    @JvmField var e: Bundle = Bundle.EMPTY
    @JvmField var f: BitmapLoader? = null
    @JvmField var g = player
    @JvmField var h: PendingIntent? = null
    @JvmField var i = true
    @JvmField var j = false
    companion object { @JvmField val displayBitmapLimits = AtomicReference<DisplayBitmapLimits?>() }
}

object SessionBitmapDefaults { @JvmField val MAX_BITMAP_SIZE = Supplier { 1024 } } // the session's default

/** BitmapLoader: DataSourceBitmapLoader (l = largest decoded side, -1 for none), which R8 merged with a
 *  size-limiting wrapper; CacheBitmapLoader caches; DisplayLimitingBitmapLoader applies the display limits;
 *  BitmapLoaderAdapter is the outermost adapter. */
interface BitmapLoader
class DataSourceBitmapLoader private constructor(@JvmField var l: Int) : BitmapLoader {
    constructor(context: Context) : this(-1)
    constructor(loader: BitmapLoader, maxSize: Int, tag: Byte) : this(maxSize)
}
class CacheBitmapLoader(loader: BitmapLoader) : BitmapLoader
class DisplayBitmapLimits(bounds: IntArray, tag: Byte)
class DisplayLimitingBitmapLoader(loader: BitmapLoader, limits: DisplayBitmapLimits, tag: Byte) : BitmapLoader
class BitmapLoaderAdapter(loader: BitmapLoader, tag: Byte) : BitmapLoader

/** MediaSession: registered by id in SESSION_ID_TO_SESSION_MAP (a duplicate id is refused) under STATIC_LOCK. */
class MediaSession(
    context: Context, id: String, player: Any, sessionActivity: PendingIntent?, playIfSuppressed: Boolean,
    callback: Any?, tokenExtras: Bundle, sessionExtras: Bundle, bitmapLoader: BitmapLoader?
) {
    @JvmField val impl = MediaSessionImpl(id.ifEmpty { "session" })

    init {
        synchronized(STATIC_LOCK) {
            require(impl.id !in SESSION_ID_TO_SESSION_MAP) { "Session ID must be unique. ID=${impl.id}" }
            SESSION_ID_TO_SESSION_MAP[impl.id] = this
        }
    }

    class MediaSessionImpl(@JvmField val id: String) {
        var released = false
            private set
        fun release() { released = true }
    }

    companion object {
        @JvmField val STATIC_LOCK = Any()
        @JvmField val SESSION_ID_TO_SESSION_MAP = HashMap<String, MediaSession>()
        init { MediaLibraryInfo.registerModule("media3.session") }
    }
}
