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

    fun dataSourceFactoryFor(config: ia2): DataSourceFactory {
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

/** MediaItem, its LocalConfiguration and the builders of its other parts (clipping, DRM, live, request). */
class na2(mediaId: String, clipping: da2, val localConfiguration: ia2?, live: ha2, val metadata: sa2, request: ja2)
class ia2(
    val uri: Uri, val mimeType: String?, drm: fa2?, ads: Any?, streamKeys: List<*>, customCacheKey: String?,
    subtitles: List<*>, imageDurationMs: Long
)
class ba2
class da2(builder: ba2)
class ea2 {
    @JvmField var d: UUID? = null // scheme
    @JvmField var e: Uri? = null // license URI
}
class fa2(builder: ea2)
class ga2
class ha2(builder: ga2)
class ja2 private constructor() { companion object { @JvmField val d = ja2() } } // RequestMetadata.EMPTY
object zb3 { @JvmField val o = emptyList<Nothing>() } // ImmutableList.of()

/** MediaMetadata.Builder: a title, b artist, s isPlayable, n artwork URI; b(bytes, type) sets the artwork data. */
class ra2 {
    @JvmField var a: CharSequence? = null
    @JvmField var b: CharSequence? = null
    @JvmField var s: Boolean? = null
    @JvmField var n: Uri? = null
    @JvmField var artworkData: ByteArray? = null
    fun b(bytes: ByteArray, type: Int) = apply { artworkData = bytes.clone() }
}

class sa2(builder: ra2) {
    val title = builder.a
    val artworkData = builder.artworkData
    val artworkUri = builder.n
}

/** MediaSession.Builder: a context, b id, c callback, d/e token/session extras, f bitmap loader, g player,
 *  h session activity, i playIfSuppressed, j buildCalled; k caches the display-derived bitmap limits. */
class hb2(@JvmField val a: Context, player: Any) {
    @JvmField var b = ""
    @JvmField var c: Any? = null
    @JvmField var d: Bundle = Bundle.EMPTY
    @JvmField var e: Bundle = Bundle.EMPTY
    @JvmField var f: qv? = null
    @JvmField var g = player
    @JvmField var h: PendingIntent? = null
    @JvmField var i = true
    @JvmField var j = false
    companion object { @JvmField val k = AtomicReference<yk1?>() }
}

object jc2 { @JvmField val C = Supplier { 1024 } } // the session's default maximum bitmap size

/** BitmapLoader: w70 is DataSourceBitmapLoader (l = largest decoded side, -1 for none) or a size-limiting
 *  wrapper; rg0 caches; tw2 applies the display limits yk1; pn1 is the outermost adapter. */
interface qv
class w70 private constructor(@JvmField var l: Int) : qv {
    constructor(context: Context) : this(-1)
    constructor(loader: qv, maxSize: Int, tag: Byte) : this(maxSize)
}
class rg0(loader: qv) : qv
class yk1(bounds: IntArray, tag: Byte)
class tw2(loader: qv, limits: yk1, tag: Byte) : qv
class pn1(loader: qv, tag: Byte) : qv

/** MediaSession: registered by id in d (a duplicate id is refused) under the lock c; a is its impl. */
class nb2(
    context: Context, id: String, player: Any, sessionActivity: PendingIntent?, playIfSuppressed: Boolean,
    callback: Any?, tokenExtras: Bundle, sessionExtras: Bundle, bitmapLoader: qv?
) {
    @JvmField val a = MediaSessionImpl(id.ifEmpty { "session" })

    init {
        synchronized(c) {
            require(a.i !in d) { "Session ID must be unique. ID=${a.i}" }
            d[a.i] = this
        }
    }

    /** MediaSessionImpl: i = id, p() = release. */
    class MediaSessionImpl(@JvmField val i: String) {
        var released = false
            private set
        fun p() { released = true }
    }

    companion object {
        @JvmField val c = Any()
        @JvmField val d = HashMap<String, nb2>()
        init { MediaLibraryInfo.registerModule("media3.session") }
    }
}
