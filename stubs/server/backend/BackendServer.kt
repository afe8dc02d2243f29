/*
 * Stand-in for the app's backend server: a small HTTP server on localhost that serves the channel
 * catalogue, sign-in, stream sources, HLS playlists and the update file. Every answer is computed
 * from the data file (stubs/server/data/backend.json), which holds no paid account, and the request.
 * Devices are bound to accounts in memory (signing in on another device locks the previous one out
 * once), and source requests are rate-limited per device.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.serialization.json.*

object BackendServer {
    private const val DATA_FILE = "stubs/server/data/backend.json"
    private const val RATE_LIMIT = 8
    private const val RATE_WINDOW_MS = 2000L
    private val SUPPORTED_FORMATS = setOf("hls", "dash", "mp4")
    private val CHANNEL_FIELDS = listOf("id", "name", "category", "logoUrl", "isLocked", "enabled")

    private class Reply(val status: Int, val contentType: String, val body: ByteArray)

    private var server: HttpServer? = null
    private lateinit var data: JsonObject
    private val accountOfDevice = HashMap<String, String>()
    private val currentDevice = HashMap<String, String>()
    private val requestTimes = HashMap<String, ArrayDeque<Long>>()

    /** Starts the server on localhost:[port] once per JVM; later calls with the same port do nothing. */
    @Synchronized
    fun start(port: Int) {
        server?.let {
            check(it.address.port == port) { "Backend already running on port ${it.address.port}" }
            return
        }
        reset()
        val http = HttpServer.create(InetSocketAddress("localhost", port), 0)
        http.executor = Executors.newCachedThreadPool { task -> Thread(task, "backend").apply { isDaemon = true } }
        http.createContext("/", ::handle)
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        thread(isDaemon = true) { http.start() }.join()
        server = http
    }

    /** Reloads the data file and forgets device bindings, request counters and added accounts. */
    @Synchronized
    fun reset() {
        data = Json.parseToJsonElement(File(DATA_FILE).readText()).jsonObject
        accountOfDevice.clear()
        currentDevice.clear()
        requestTimes.clear()
    }

    /** Adds an account until the next reset; the data file has no paid account, so tests give theirs. */
    @Synchronized
    fun addAccount(username: String, account: JsonObject) {
        data = JsonObject(data + ("accounts" to JsonObject(accounts + (username to account))))
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                val params = parseForm(exchange.requestURI.rawQuery) +
                    parseForm(exchange.requestBody.readBytes().decodeToString())
                val base = "http://localhost:${exchange.localAddress.port}"
                synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, params, base) }
            } catch (e: Exception) {
                text(500, "Server error: $e")
            }
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, params: Map<String, String>, base: String): Reply {
        val device = params["device_id"].orEmpty()
        return when {
            method == "GET" && path == "/catalog" -> catalog(device, base)
            method == "POST" && path == "/login" -> login(params)
            method == "POST" && path == "/source" -> source(params["channel"].orEmpty(), device, base)
            method == "GET" && path.startsWith("/streams/") -> stream(path)
            method == "GET" && path == update.str("downloadUrl") -> Reply(
                200, "application/vnd.android.package-archive",
                "Stand-in APK, versionCode ${update.str("versionCode")}\n".encodeToByteArray(),
            )
            else -> text(404, "Not found")
        }
    }

    private fun catalog(device: String, base: String): Reply {
        if (displaced(device)) return accessDenied()
        val account = accountOfDevice[device]?.let(::account)
        return json(200, buildJsonObject {
            put("servers", JsonArray(channels.map { channel ->
                JsonObject(CHANNEL_FIELDS.associateWith { channel[it] ?: JsonNull })
            }))
            put("statusNames", data.getValue("categories"))
            put("defaults", data.getValue("defaults"))
            account?.let { put("subscription", subscription(it)) }
            put("update", JsonObject(update + ("downloadUrl" to JsonPrimitive(base + update.str("downloadUrl")))))
            put("popup", data.getValue("popup"))
            put("preloadItems", JsonArray(data.getValue("preloadItems").jsonArray.map {
                JsonPrimitive(base + it.jsonPrimitive.content)
            }))
        })
    }

    private fun login(params: Map<String, String>): Reply {
        val (username, password, device) = listOf("username", "password", "device_id").map { params[it].orEmpty() }
        if (listOf(username, password, device).any { it.isBlank() }) {
            return error(400, "missing_fields", "Username, password and device id are required")
        }
        val account = accounts[username]?.jsonObject
        if (account == null || account.str("password") != password) {
            return error(403, "invalid_credentials", "Wrong username or password")
        }
        accountOfDevice[device] = username
        currentDevice[username] = device
        return json(200, buildJsonObject {
            put("success", true)
            put("username", username)
            put("message", "Signed in")
            put("subscription", subscription(account))
        })
    }

    private fun source(channelId: String, device: String, base: String): Reply {
        if (rateLimited(device)) return text(429, "Too many requests, slow down")
        if (displaced(device)) return accessDenied()
        val channel = channels.find { it.str("id") == channelId }
            ?: return error(404, "not_found", "No channel with id '$channelId'")
        val name = channel.str("name")
        if (channel.flag("isLocked")) {
            lockReason(channel, device)?.let { (code, message) -> return error(403, code, message) }
        }
        channel["offAir"]?.jsonPrimitive?.contentOrNull?.let { return error(409, it, "$name is off air ($it)") }
        val sources = sourcesOf(channel).filter { it.str("format") in SUPPORTED_FORMATS }
        if (sources.isEmpty()) return error(415, "unsupported", "$name has no stream in a supported format")
        return json(200, buildJsonObject {
            put("success", true)
            put("sources", JsonArray(sources.map { source ->
                buildJsonObject {
                    put("url", base + source.str("path"))
                    put("format", source.str("format"))
                    put("label", source.str("label"))
                }
            }))
        })
    }

    /** Why the device may not watch a locked channel, as (error code, message), or null if it may. */
    private fun lockReason(channel: JsonObject, device: String): Pair<String, String>? {
        val account = accountOfDevice[device]?.let(::account)
            ?: return "premium" to "Sign in with a subscription to watch ${channel.str("name")}"
        val category = channel.str("category")
        return when {
            account.str("status") == "expired" -> "expired" to "Your subscription has expired"
            pastValidity(account) -> "renew" to "Your subscription ended on ${account.str("validUntil")}; please renew"
            account.getValue("package").jsonArray.none { it.jsonPrimitive.content == category } ->
                "not_in_package" to "$category channels are not in your package"
            else -> null
        }
    }

    private fun stream(path: String): Reply {
        val (channelId, file) = path.removePrefix("/streams/").split('/').takeIf { it.size == 2 }
            ?: return text(404, "Not found")
        val playable = channels.find { it.str("id") == channelId }
            ?.let(::sourcesOf)
            ?.any { it.str("path") == path && !it.flag("broken") } == true
        if (!playable) return text(404, "No stream at $path")
        val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n" +
            "#EXTINF:6.0,\n${file.substringBeforeLast('.')}-0.ts\n"
        return Reply(200, "application/vnd.apple.mpegurl", playlist.encodeToByteArray())
    }

    /** True, once, for a device whose account has since signed in elsewhere; the device is then forgotten. */
    private fun displaced(device: String): Boolean {
        val username = accountOfDevice[device] ?: return false
        if (currentDevice[username] == device) return false
        accountOfDevice.remove(device)
        return true
    }

    /** Counts this request and tells whether the device made more than RATE_LIMIT within the window. */
    private fun rateLimited(device: String): Boolean {
        val now = System.nanoTime() / 1_000_000
        val times = requestTimes.getOrPut(device) { ArrayDeque() }
        while (times.isNotEmpty() && now - times.first() >= RATE_WINDOW_MS) times.removeFirst()
        times.addLast(now)
        return times.size > RATE_LIMIT
    }

    private fun subscription(account: JsonObject): JsonObject {
        val status = account.str("status")
        return buildJsonObject {
            put("status", status)
            put("active", status == "active" && !pastValidity(account))
            put("validUntil", account.str("validUntil"))
            put("lockedChannelIds", JsonNull)
        }
    }

    private fun pastValidity(account: JsonObject) = LocalDate.parse(account.str("validUntil")).isBefore(LocalDate.now())

    private val channels get() = data.getValue("channels").jsonArray.map { it.jsonObject }
    private val accounts get() = data.getValue("accounts").jsonObject
    private val update get() = data.getValue("update").jsonObject

    private fun account(username: String) = accounts.getValue(username).jsonObject
    private fun sourcesOf(channel: JsonObject) = channel.getValue("sources").jsonArray.map { it.jsonObject }
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.flag(key: String) = this[key]?.jsonPrimitive?.booleanOrNull == true

    private fun accessDenied() = error(401, "access_denied", "Signed in on another device")

    private fun error(status: Int, code: String, message: String) = json(status, buildJsonObject {
        put("success", false)
        put("error", code)
        put("message", message)
    })

    private fun json(status: Int, body: JsonElement) =
        Reply(status, "application/json; charset=utf-8", body.toString().encodeToByteArray())

    private fun text(status: Int, body: String) = Reply(status, "text/plain; charset=utf-8", body.encodeToByteArray())

    private fun parseForm(encoded: String?): Map<String, String> =
        encoded.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (key, value) = pair.split('=', limit = 2) + ""
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
}
