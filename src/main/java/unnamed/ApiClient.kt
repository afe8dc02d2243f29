/*
 * The app's backend client (the controller calls it AppPreferences): signs in, fetches a
 * channel's stream sources and the catalogue, each off the main thread, and runs its callback when
 * a signed-in account answers that another device took the sign-in over. The base URL comes from
 * a string resource that points at this machine.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.alnedex.eflixtv.R
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

typealias HttpClient = OkHttpClient
typealias JsonCodec = Json
typealias MultiBuilder = FormBody.Builder
typealias RequestBuilder = Request.Builder

class ApiClient(
    application: Application,
    val accounts: AccountPreferences,
    private val onAccessDenied: Function1<*, *>,
    @JvmField val baseUrl: String = application.getString(R.string.api_base_url)
) {
    @JvmField val httpClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    @JvmField val json = Json { ignoreUnknownKeys = true }
    @JvmField val deviceIdProvider = DeviceIdProvider(application)

    suspend fun login(username: String, password: String): Any? = call { SessionSuspendLambda(username, password, this, it, 1) }

    suspend fun fetchSources(channelId: String): Any? = call { SessionSuspendLambda(channelId, this, it) }

    suspend fun fetchCatalog(): Any? = report(withContext(Dispatchers.IO) {
        val url = "$baseUrl/catalog".toHttpUrl().newBuilder().addQueryParameter("device_id", deviceIdProvider.deviceId()).build()
        try {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                when {
                    response.code == 401 -> if (isAccessDenied(response)) ApiAccessDenied.INSTANCE else ApiUnauthorized.INSTANCE
                    response.isSuccessful -> ApiSuccess(json.decodeFromString(ServerConfig.serializer(), response.body.string()))
                    else -> ApiHttpError(response.code)
                }
            }
        } catch (e: IOException) {
            ApiNetworkError.INSTANCE
        } catch (e: Exception) {
            ApiHttpError(-1)
        }
    })

    /** Runs one of SessionSuspendLambda's backend bodies on the IO dispatcher. */
    private suspend fun call(make: (Continuation<Any?>) -> SessionSuspendLambda): Any? =
        report(withContext(Dispatchers.IO) { runLambda(this, make) })

    private suspend fun report(result: Any?): Any? {
        if (result === ApiAccessDenied.INSTANCE && accounts.currentAccount() != null) {
            @Suppress("UNCHECKED_CAST")
            (onAccessDenied as suspend () -> Any?)()
        }
        return result
    }

    companion object {
        /** A 401 whose error says that the account signed in on another device. */
        @JvmStatic fun isAccessDenied(response: Response): Boolean = runCatching {
            Json.parseToJsonElement(response.peekBody(64 * 1024).string()).jsonObject["error"]?.jsonPrimitive?.content == "access_denied"
        }.getOrDefault(false)
    }
}
typealias AppPreferences = ApiClient

/** This install's device id: made once and kept in the app's preferences. */
class DeviceIdProvider(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getDeviceId(cont: Continuation<Any?>): Any? = deviceId()

    @Synchronized fun deviceId(): String = preferences.getString(KEY, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    companion object {
        const val PREFERENCES = "app"
        const val KEY = "device_id"
    }
}

/** The signed-in account's name, kept in the app's preferences. */
class AccountPreferences(context: Context) {
    private val preferences = context.getSharedPreferences(DeviceIdProvider.PREFERENCES, Context.MODE_PRIVATE)

    fun currentAccount(): String? = preferences.getString(KEY, null)

    fun setAccount(name: String?) = preferences.edit().putString(KEY, name).apply()

    companion object {
        const val KEY = "account"
    }
}
