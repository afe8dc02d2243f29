/*
 * The state the screens show: UiState (also ServerSelectionUiState) is the view model's, with the
 * user's settings, the category filter and the load phase; PlayerState (also PlayerUiState) is
 * the player controller's, with its status family and the errors that stop playback.
 */
package unnamed

data class UiState(
    @JvmField val config: ServerConfig?,
    val isLoading: Boolean,
    @JvmField val loadFailed: Boolean,
    val showLanding: Boolean,
    val retrySeconds: Int,
    val subscription: Subscription?,
    @JvmField val session: UserSettings,
    val status: StatusFilter,
    val notice: String?,
    val retainedIds: Set<String>,
    @JvmField val suggestedServer: Channel?,
    @JvmField val errorMessage: String?,
    @JvmField val popup: PopupInfo?,
    @JvmField val update: UpdateInfo?,
    @JvmField val updateRequired: Boolean,
    val loadPhase: LoadPhase,
    val loginError: String?,
    @JvmField val signedOutElsewhere: Boolean,
    val signingIn: Boolean
) {
    /** The catalogue's channels, without those the server no longer finds. */
    @JvmName("getChannels")
    fun channels(): ArrayList<Channel> = ArrayList(config?.servers.orEmpty().filter { it.id !in retainedIds })

    /** A channel's number: its place in the catalogue, from 1, as jumpToNumber counts. */
    fun number(channel: Channel) = channels().indexOfFirst { it.id == channel.id } + 1

    /** The channels of the chosen category whose name holds the search text. */
    fun filteredServers(): ArrayList<Channel> {
        val category = (status as? SelectedStatus)?.name
        return ArrayList(channels().filter {
            (category == null || it.category == category) && it.name.contains(notice.orEmpty().trim(), ignoreCase = true)
        })
    }

    /**
     * A locked channel stays locked without a subscription, with one that is not active or has
     * expired, and when the server said it is not in the subscription's package.
     */
    fun isLocked(channel: Channel): Boolean {
        if (!channel.isLocked) return false
        val plan = subscription ?: return true
        return !plan.active || plan.status in setOf("expired", "nopackage") || plan.lockedChannelIds?.contains(channel.id) == true
    }

    companion object {
        @JvmField val STABILITY: Byte = 0
    }
}
typealias ServerSelectionUiState = UiState

data class UserSettings(
    val favorites: List<String>,
    val hiddenIds: List<String>,
    val lastServerId: String?,
    val autoConnect: Boolean,
    @JvmField val keepAlive: Boolean,
    val dataSaver: Boolean,
    val theme: String
)

sealed interface StatusFilter
data object AllStatuses : StatusFilter
data class SelectedStatus(val name: String) : StatusFilter

enum class LoadPhase { Idle, Loading, Loaded, Failed }

data class PlayerState(
    @JvmField val channel: Channel?,
    @JvmField val status: PlaybackStatus,
    val tracks: List<StreamSource>,
    val quality: Int?
)
typealias PlayerUiState = PlayerState

sealed class PlaybackStatus
data object IdleStatus : PlaybackStatus()
data object Loading : PlaybackStatus()
data object PlayingStatus : PlaybackStatus()
data object PausedStatus : PlaybackStatus()
data class ErrorStatus(val error: PlaybackError) : PlaybackStatus()
data class LockedStatus(val reason: LockReason) : PlaybackStatus()

/** A stream that is stopped until it loads again: the retry countdown, or no network. */
sealed class StoppedStatus : PlaybackStatus()
data class RetryScheduled(val minutes: Int) : StoppedStatus()
data object Offline : StoppedStatus()

typealias Idle = IdleStatus
typealias Paused = PausedStatus
typealias Failed = ErrorStatus

enum class PlaybackError { NotInPackage, SlowDown, Unsupported, Premium, Renew, NotFound }
typealias LockReason = PlaybackError
