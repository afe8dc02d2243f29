/*
 * The app's model: a channel (also named Server), the catalogue the backend sends with its
 * defaults, subscription, update offer and popup, and the answers of sign-in and stream sources.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val category: String? = null,
    @JvmField val logoUrl: String? = null,
    @JvmField val isLocked: Boolean = false,
    @JvmField val enabled: Boolean = true
)
typealias Server = Channel

@Serializable
data class ServerDefaults(
    val defaultStatus: String? = null,
    val defaultServerId: String? = null,
    val autoConnectDevice: String = "both"
)

@Serializable
data class Subscription(
    val status: String = "",
    val active: Boolean = false,
    val validUntil: String? = null,
    val lockedChannelIds: List<String>? = null
)

@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val minVersionCode: Int = 0,
    val downloadUrl: String = "",
    val notes: String? = null
)

@Serializable
data class PopupLink(val label: String, val url: String)

@Serializable
data class PopupInfo(
    val id: String = "",
    val title: String = "",
    val message: String = "",
    val links: List<PopupLink> = emptyList()
)

@Serializable
data class ServerConfig(
    val servers: List<Channel> = emptyList(),
    val statusNames: List<String> = emptyList(),
    val defaults: ServerDefaults = ServerDefaults(),
    val subscription: Subscription? = null,
    val update: UpdateInfo? = null,
    val popup: PopupInfo? = null,
    val preloadItems: List<String>? = null
)

@Serializable
data class StreamSource(val url: String? = null, val format: String = "", val label: String = "")

@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val username: String? = null,
    val message: String? = null,
    val error: String? = null,
    val subscription: Subscription? = null
)

@Serializable
data class SourceResponse(
    val success: Boolean = false,
    val sources: List<StreamSource> = emptyList(),
    val error: String? = null
) {
    /**
     * A fallback answer, named by the mask of the arguments left at their defaults: with 2 only
     * the sources are left out and the error is slow_down (the answer to HTTP 429); 6 leaves the
     * error out too, which the controller retries.
     */
    constructor(defaultsMask: Int) : this(false, emptyList(), if (defaultsMask and 4 == 0) "slow_down" else null)
}

/** What a backend call gives: ApiSuccess with the decoded answer, or one of the failures. */
sealed interface ApiResult

class ApiSuccess(@JvmField val value: Any?) : ApiResult

data class ApiHttpError(val code: Int) : ApiResult

object ApiNetworkError : ApiResult {
    val INSTANCE get() = this
}

object ApiUnauthorized : ApiResult {
    val INSTANCE get() = this
}

object ApiAccessDenied : ApiResult {
    val INSTANCE get() = this
}
