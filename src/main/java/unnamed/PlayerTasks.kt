/*
 * The player controller's helpers: the load job (SourcesLoadTask: a channel's sources from the
 * backend, then handleErrorCode), the retry countdown (RetryCountdownTask), the watch on a stream
 * that does not start (StallWatchTask), the network callback (PlayerNetworkCallback), the player
 * the media session sees (SessionPlayer) and the player listener (PlayerEventListener: playing,
 * errors, tracks). AvatarArt draws a channel's initials on a gradient. The view model
 * calls the controller ConnectionManager, and the controller calls the view model ChannelsViewModel.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlin.coroutines.Continuation
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

typealias ConnectionManager = PlayerController
typealias ChannelsViewModel = ServerSelectionViewModel

/**
 * The generation is captured when the load is launched; the fetched answer is acted on only if no
 * later load has replaced this one in the meantime.
 */
class SourcesLoadTask(val controller: PlayerController, val channel: Channel, val gen: Int, val refresh: Boolean, completion: Continuation<Any?>?) :
    SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val result = controller.preferences.fetchSources(channel.id)
        // If the controller's generation changed while the fetch was running, this answer belongs
        // to an older request and is dropped.
        if (gen != controller.generation) return
        when {
            result is ApiSuccess -> (result.value as SourceResponse).let {
                controller.handleErrorCode(channel, it.success, it.sources, it.error, refresh)
            }
            // A network error while the device has no internet leads to the unavailable state,
            // which PlayerNetworkCallback.onAvailable leaves once a network returns. Every other
            // failure, including an HTTP error or a network error while internet is present,
            // schedules a retry.
            result === ApiNetworkError && !controller.hasInternet() -> controller.setUnavailable()
            else -> controller.stopAndScheduleRetry()
        }
    }
}

class RetryCountdownTask(val minutes: Int, val gen: Int, val controller: PlayerController, completion: Continuation<Any?>?) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        // The wait is given in minutes; for example, 2 minutes waits 120000 ms.
        delay(minutes * 60_000L)
        if (gen != controller.generation) return
        // speedIndex goes up by one for each retry that fires, and PlayerEventListener sets it
        // back to 0 once playback starts.
        controller.speedIndex++
        controller.stateFlow.value.channel?.let { controller.startLoading(it, false) }
    }
}

class StallWatchTask(val gen: Int, val controller: PlayerController, completion: Continuation<Any?>?) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        delay(STALL_MILLIS)
        // After 20 s the current source is retried, but only if the same load is still current and
        // still in the Loading status.
        if (gen == controller.generation && controller.stateFlow.value.status == Loading) controller.retryCurrentSource()
    }

    companion object {
        const val STALL_MILLIS = 20_000L
    }
}

class PlayerNetworkCallback(private val controller: PlayerController) : ConnectivityManager.NetworkCallback() {
    /**
     * onAvailable runs on the connectivity thread, so the work is moved into the controller's
     * scope. Loading restarts only for an Offline state that still has a channel.
     */
    override fun onAvailable(network: Network) {
        controller.scope.launch {
            val state = controller.stateFlow.value
            if (state.status == Offline && state.channel != null) controller.startLoading(state.channel, false)
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        controller.scope.launch { controller.applyDataSaver() }
    }
}

class SessionPlayer(val controller: PlayerController, val player: ExoPlayerImpl)

class PlayerEventListener(private val controller: PlayerController) : PlayerListener {
    /**
     * Only the change into playing is handled here; a change to not playing leaves the status to
     * the other paths.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (!isPlaying) return
        controller.speedIndex = 0
        controller.stateFlow.update { it.copy(status = PlayingStatus) }
    }

    override fun onTracksChanged() = controller.stateFlow.update { it.copy(tracks = controller.sources) }

    /**
     * A player error shows Loading again and then tries the current source once more.
     */
    override fun onPlayerError(error: PlaybackException) {
        controller.stateFlow.update { it.copy(status = Loading) }
        controller.retryCurrentSource()
    }
}

object AvatarArt {
    private val palette = longArrayOf(0xFF1565C0, 0xFF6A1B9A, 0xFFC62828, 0xFF2E7D32, 0xFFEF6C00, 0xFF00838F)

    fun gradientColors(name: String): GradientColors {
        // hashCode can be negative, so % gives a value from -5 to 5 and abs brings it into 0 to 5.
        // For example, -7 % 6 is -1, which becomes index 1.
        val index = abs(name.hashCode() % palette.size)
        // The second colour is the next palette entry, wrapping from the last entry to the first.
        // shl 32 moves each ARGB value into the upper 32 bits of the long.
        return GradientColors(ColorValue(palette[index] shl 32), ColorValue(palette[(index + 1) % palette.size] shl 32))
    }

    /**
     * Up to two words each give their first letter in upper case, and the blank pieces left by
     * repeated spaces are skipped. For example, "city news hd" gives "CN", and a blank name gives
     * "?".
     */
    fun initials(name: String) = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }.ifEmpty { "?" }
}

class GradientColors(@JvmField val k: ColorValue, @JvmField val l: ColorValue)
