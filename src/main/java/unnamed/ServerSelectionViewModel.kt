/*
 * Holds the state of a server selection screen and the connection built for it. The init block
 * works out whether the device is a TV, builds the initial UI state, registers a network listener
 * and launches the loading and observing tasks. Every UI state change reads the current value,
 * builds a copy and loops until uiState.f accepts that copy, so a lost race is recomputed from a
 * fresh read. applyConfig merges each loaded configuration, picks a starting server once, shows an
 * app update and starts preloading. connectTo and switchServerByOffset route choices to
 * ConnectionManager, and d undoes the registrations and releases the player in a fixed order.
 */
package unnamed

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import com.alnedex.eflixtv.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ServerSelectionViewModel(
    application: Application,
) : AndroidViewModel(application) {

    val settings = SettingsRepository(application)
    val userPrefs = AccountPreferences(application)
    val playbackController = ApiClient(application, userPrefs, PlayerEventTask(this, null, 0.toByte()))

    @JvmField val uiState: StateFlowHolder<ServerSelectionUiState>
    @JvmField val uiStateHolder: ReadonlyStateFlow<ServerSelectionUiState>

    @JvmField val connectionManager: ConnectionManager

    var refreshJob: Job? = null
    var refreshStep: Int = 0

    val networkListener: LifecycleWatcher
    var autoSwitch: Job? = null
    @JvmField var hasPrefetched: Boolean = false
    /**
     * A server chosen before any configuration arrived; selectInitialServer tries it first,
     * connects to it regardless of settings and then clears it.
     */
    @JvmField var pendingServer: String? = null
    @JvmField val isTvDevice: Boolean
    var updateDismissed: Boolean = false

    init {
        // The leanback feature decides first; without it, a television UI mode also counts as a
        // TV.
        isTvDevice = if (application.packageManager.hasSystemFeature("android.software.leanback")) {
            true
        } else {
            val uiModeManager = application.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }

        val initialState = ServerSelectionUiState(
            null, true, false, false, 0, null,
            UserSettings(emptyList(), emptyList(), null, true, false, false, "system"),
            AllStatuses, "", emptySet(), null, null, null, null, false, LoadPhase.Idle, null, false, false
        )
        uiState = StateFlowHolder(initialState)
        uiStateHolder = ReadonlyStateFlow(uiState, null)

        connectionManager = ConnectionManager(application, playbackController, viewModelScope, this)
        networkListener = LifecycleWatcher(this)
        // This registration is undone in onCleared through removeObserver, so the two calls must stay paired.
        ProcessLifecycleOwner.get().lifecycle.addObserver(networkListener)

        // The three tasks start in this order, and the byte argument selects the variant;
        // requestRefresh launches LoadTask again with 1.
        LaunchHelpers.launch(viewModelScope, null, StateObserverTask(this, null, 0.toByte()), 3)
        LaunchHelpers.launch(viewModelScope, null, LoadTask(this, null, 0.toByte()), 3)
        LaunchHelpers.launch(viewModelScope, null, StateObserverTask(this, null, 1.toByte()), 3)
    }

    suspend fun applyConfig(config: ServerConfig, isRefresh: Boolean) {
        // Read once before the retry loop, so a retry that sees a config written by a competing
        // update still treats this call as the first load.
        val firstLoad = uiState.value.config == null
        do {
            val current = uiState.value
            // Retained ids survive only a refresh; a fresh load starts with an empty set.
            val retained = if (isRefresh) current.retainedIds else emptySet()
            // A subscription is kept only while an account is set, and the previous one stays when
            // the config carries none.
            val subscription = if (userPrefs.currentAccount() != null) {
                config.subscription ?: current.subscription
            } else {
                null
            }
            // On the first load the filter starts at the config's default, if that default is offered.
            val status = if (firstLoad) {
                val defaultStatus = config.defaults.defaultStatus
                    ?.takeUnless { it.isBlank() || !config.statusNames.contains(it) }
                if (defaultStatus != null) SelectedStatus(defaultStatus) else AllStatuses
            } else {
                current.status
            }
            val next = current.copy(
                config = config,
                isLoading = false,
                subscription = subscription,
                status = status,
                retainedIds = retained
            )
        } while (!uiState.f(current, next))

        // hasPrefetched makes the starting server get chosen at most once, and the non-empty check
        // lets selectInitialServer rely on servers.first().
        if (!hasPrefetched && config.servers.isNotEmpty()) {
            selectInitialServer(config)
        }

        if (!isRefresh) {
            val update = config.update
            // Versions up to 10 are not offered; an update is forced when its minimum is above 10.
            if (update != null && update.versionCode > 10 && !update.downloadUrl.isBlank()) {
                val forced = 10 < update.minVersionCode
                // A dismissed update is shown again only when forced, e.g. minVersionCode 12 makes
                // forced true.
                if (!updateDismissed || forced) {
                    do {
                        val current = uiState.value
                    } while (!uiState.f(current, current.copy(update = update, updateRequired = forced)))
                }
            }
            // Refreshes skip both the update prompt and preloading.
            startPreload()
        }
    }

    suspend fun selectInitialServer(config: ServerConfig) {
        // Set before the suspending read below, so an applyConfig that runs during that wait does
        // not start a second selection.
        hasPrefetched = true
        val userSettings = settings.settingsFlow.first()
        val servers = config.servers
        val defaults = config.defaults
        val serverIds = servers.map { it.id }.toSet()
        // The pending choice wins, then the last used server, then the config's default.
        val preferredId = listOfNotNull(servers.firstOrNull { it.name == pendingServer }?.id, userSettings.lastServerId, defaults.defaultServerId)
            .firstOrNull { serverIds.contains(it) }
            ?: servers.first().id
        val server = servers.first { it.id == preferredId }
        // Matching ignores case through Locale.ROOT, and any value other than both, tv or mobile
        // turns auto-connect off.
        val autoConnectHere = when (defaults.autoConnectDevice.lowercase(Locale.ROOT)) {
            "both" -> true
            "tv" -> isTvDevice
            "mobile" -> !isTvDevice
            else -> false
        }
        // && binds tighter than ||, so a pending server always connects, while otherwise both the
        // config and the user setting must allow it; if neither holds, the server is only
        // suggested.
        if (autoConnectHere && userSettings.autoConnect || pendingServer != null) {
            connectTo(server)
        } else {
            do {
                val current = uiState.value
            } while (!uiState.f(current, current.copy(suggestedServer = server)))
        }
        pendingServer = null
    }

    fun startPreload() {
        // Preloading runs only with no overlay open and only when the connection status is not
        // locked, in error or idle.
        if (uiState.value.popup == null) {
            val status = connectionManager.stateHolder.value.status
            if (status !is LockedStatus && status !is ErrorStatus && status != IdleStatus) {
                val items = uiState.value.config?.preloadItems ?: emptyList()
                if (items.isNotEmpty()) {
                    LaunchHelpers.launch(viewModelScope, null, PreloadTask(items, this, null), 3)
                }
            }
        }
    }

    fun startRefreshTimer() {
        // The timer runs only while no config has loaded, and each call cancels the previous job
        // first.
        if (uiState.value.config != null) return 
        refreshJob?.cancel(null)
        // Delays back off through 15, 30 and 60 seconds; from the fourth call on, getOrElse gives
        // 60.
        val seconds = listOf(15, 30, 60).getOrElse(refreshStep) { 60 }
        refreshStep++
        refreshJob = LaunchHelpers.launch(viewModelScope, null, RetryTask(seconds, this, null), 3)
    }

    fun requestRefresh() {
        LaunchHelpers.launch(viewModelScope, null, LoadTask(this, null, 1.toByte()), 3)
    }

    fun retry() {
        // The pending timer is cancelled so it cannot fire a second load alongside the one
        // requested below.
        refreshJob?.cancel(null)
        do {
            val current = uiState.value
        } while (!uiState.f(current, current.copy(isLoading = true, loadFailed = false)))
        requestRefresh()
    }

    fun clearSelection() {
        // Captured before setAccount(null) wipes it, so the landing view is turned on only when an
        // account was actually cleared; otherwise the earlier flag stays.
        val hasClearedSelection = userPrefs.currentAccount() != null
        userPrefs.setAccount(null)
        do {
            val current = uiState.value
        } while (!uiState.f(
                current,
                current.copy(subscription = null, showLanding = hasClearedSelection || current.showLanding)
            ))
    }

    fun setStatus(status: StatusFilter) {
        do {
            val current = uiState.value
        } while (!uiState.f(current, current.copy(status = status, notice = "")))
    }

    fun setNotice(notice: String?) {
        do {
            val current = uiState.value
        } while (!uiState.f(current, current.copy(notice = notice)))
    }

    override fun onCleared() {
        // Teardown undoes init: the listener goes first, then the network callback and the
        // connection jobs, then the media session and the player.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(networkListener)

        val manager = connectionManager
        try {
            // Any Throwable here is ignored so that the remaining teardown steps still run.
            manager.connectivityManager?.unregisterNetworkCallback(manager.networkCallback)
        } catch (_: Throwable) {
        }
        manager.loadJob?.cancel(null)
        manager.progressJob?.cancel(null)
        manager.pendingJob?.cancel(null)

        val session = manager.sessionManager
        try {
            // The session entry is removed while holding MediaSession.STATIC_LOCK, and exceptions from this
            // block are ignored.
            synchronized(MediaSession.STATIC_LOCK) {
                MediaSession.SESSION_ID_TO_SESSION_MAP.remove(session.impl.id)
            }
            session.impl.release()
        } catch (_: Exception) {
        }

        val player = manager.player
        // Builds the log line from the player's identity hash, DeviceDebugInfo.value and the registered
        // modules read under the MediaLibraryInfo class lock.
        val message = StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(player)))
            .append(" [AndroidXMedia3/1.11.1] [").append(DeviceDebugInfo.value).append("] [")
        val modules = synchronized(MediaLibraryInfo::class.java) { MediaLibraryInfo.registeredModulesString }
        Media3Log.i("ExoPlayerImpl", message.append(modules).append("]").toString())
        player.verifyApplicationThread()
        player.audioBecomingNoisyManager.disable()
        player.wakeLockManager.setStayAwake(false)
        player.wifiLockManager.setStayAwake(false)
        val deviceIdListener = player.E
        if (deviceIdListener != null && Build.VERSION.SDK_INT >= 34) {
            val context = (deviceIdListener.l as WeakReference<*>).get() as Context?
            if (context != null) {
                context.unregisterDeviceIdChangeListener(deviceIdListener.deviceIdConsumer as DeviceIdConsumer)
            }
        }
        val audioHelper = player.D
        (audioHelper.handler as HandlerWrapper).removeCallbacksAndMessages()
        (audioHelper.player as ExoPlayerImpl).removeListener(audioHelper.listener as PlaybackStateListener)

        val playerInternal = player.l
        // The blocking wait runs only when the flag Q is not yet set and the internal thread is
        // alive; Q is set first so a second call skips this, and the wait is limited to 500 ms.
        val released = if (!playerInternal.Q && playerInternal.s.thread.isAlive) {
            playerInternal.Q = true
            val condition = ConditionVariable(0)
            playerInternal.handler.obtainMessage(7, condition).sendToTarget()
            condition.blockUninterruptible(500L)
        } else {
            true
        }
        // Only a wait that did not succeed leads to the extra call on player.listeners.
        if (!released) {
            player.listeners.sendEvent(10, ReleaseTimeoutEvent(10.toByte()))
        }
        player.listeners.release()
        player.applicationHandler.removeCallbacksAndMessages()

        val bandwidthMeter = player.u
        val analyticsCollector = player.s
        @Suppress("UNCHECKED_CAST")
        val listeners = bandwidthMeter.eventDispatcher.listeners as CopyOnWriteArrayList<HandlerAndListener>
        // Removing during the loop is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot; only listeners whose b is the player's s are flagged and dropped.
        for (listener in listeners) {
            if (listener.b == analyticsCollector) {
                listener.c = true
                listeners.remove(listener)
            }
        }

        // player.q0 is reassigned after each derived value, so every later step reads the newest
        // one.
        var playbackInfo = player.q0
        if (playbackInfo.p) {
            playbackInfo = playbackInfo.a()
            player.q0 = playbackInfo
        }
        val idleInfo = ExoPlayerImpl.maskPlaybackState(playbackInfo, 1)
        player.q0 = idleInfo
        val resetInfo = idleInfo.c(idleInfo.b)
        player.q0 = resetInfo
        resetInfo.q = resetInfo.s
        player.q0.r = 0L

        val collector = player.s
        val handler = collector.r
        handler.post(AnalyticsReleaseTask(collector, 15.toByte()))
        player.removeSurfaceCallbacks()
        val surface = player.U
        if (surface != null) {
            surface.release()
            player.U = null
        }
        player.currentCueGroup = CueGroup.EMPTY_TIME_ZERO
        player.playerReleased = true
        // For a non-empty timeline, Assertions.checkState receives a formatted message and whether the period's
        // index lookup returned something other than -1.
        if (!player.q0.a.p()) {
            val info = player.q0
            val periodFound = info.a.b(info.b.a) != -1
            Assertions.checkState(
                String.format(
                    Locale.US,
                    "periodUid %s not found in timeline %s with size %d",
                    player.q0.b.a,
                    player.q0.a.javaClass.name,
                    player.q0.a.o()
                ),
                periodFound
            )
        }
    }

    /**
     * Steps through the available servers with wraparound; with 5 servers at position 0 and offset
     * -1, (-1 % 5 + 5) % 5 gives 4, the last server.
     */
    fun switchServerByOffset(offset: Int) {
        val servers = getAvailableServers()
        if (servers.isEmpty()) return
        val current = connectionManager.stateHolder.value.channel
        val currentPosition = servers.indexOfFirst { it.id == current?.id }
        // A current server missing from the list restarts at the first entry.
        val nextServer = if (currentPosition < 0) servers.first() else servers[
            ((currentPosition + offset) % servers.size + servers.size) % servers.size
        ]
        connectTo(nextServer)
    }

    fun getAvailableServers(): ArrayList<Server> {
        val current = connectionManager.stateHolder.value.channel
        val allServers = uiState.value.filteredServers()
        // The filtered list is used only while it contains the connected server, so stepping never
        // leaves a list the current server is not in; otherwise all servers are used.
        return if (current != null && allServers.isNotEmpty() && allServers.any { it.id == current.id }) {
            allServers
        } else {
            uiState.value.channels()
        }
    }

    fun connectTo(server: Server) {
        do {
            val current = uiState.value
        } while (!uiState.f(current, current.copy(suggestedServer = null, errorMessage = null)))

        val state = uiState.value
        val previewCurrent = state.isLocked(server)
        val user = state.subscription

        // Without a subscription the lock reason is Premium; an active subscription whose status
        // is neither expired nor nopackage gives NotInPackage; every other case gives Renew.
        if (previewCurrent) {
            val reason = if (user == null) {
                LockReason.Premium
            } else if (!setOf("expired", "nopackage").contains(user.status) && user.active) {
                LockReason.NotInPackage
            } else {
                LockReason.Renew
            }
            // A locked server does not connect: the request count is bumped, jobs are cancelled,
            // playback stops, and the state only records the server with its lock reason.
            connectionManager.generation++
            connectionManager.loadJob?.cancel(null)
            connectionManager.progressJob?.cancel(null)
            connectionManager.pendingJob?.cancel(null)
            connectionManager.player.stop()
            connectionManager.sources = emptyList()
            val playbackState = connectionManager.stateFlow
            do {
                val current = playbackState.value
            } while (!playbackState.f(
                    current,
                    current.copy(channel = server, status = LockedStatus(reason), tracks = emptyList())
                ))
            return
        }
        connectionManager.startLoading(server, false)
    }

    /** Plays the channel with that number, counting from 1 in the catalogue. */
    fun jumpToNumber(number: Int): Boolean {
        val channel = uiState.value.channels().getOrNull(number - 1) ?: return false
        connectTo(channel)
        return true
    }

    /** Signs in through the backend; done gets whether it worked, and a refused sign-in shows its message. */
    fun login(username: String, password: String, done: (Boolean) -> Unit) {
        uiState.update { it.copy(signingIn = true, loginError = null) }
        viewModelScope.launch {
            val answer = (playbackController.login(username, password) as? ApiSuccess)?.value as? LoginResponse
            if (answer?.success == true) {
                userPrefs.setAccount(answer.username ?: username)
                uiState.update { it.copy(signingIn = false, subscription = answer.subscription, showLanding = false, signedOutElsewhere = false) }
                val state = connectionManager.stateHolder.value
                if (state.status is LockedStatus || state.status is ErrorStatus) state.channel?.let(::connectTo)
            } else {
                val message = answer?.message ?: getApplication().getString(R.string.error_network)
                uiState.update { it.copy(signingIn = false, loginError = message) }
            }
            done(answer?.success == true)
        }
    }

    fun clearLoginError() = uiState.update { it.copy(loginError = null) }

    fun dismissUpdate() {
        updateDismissed = true
        uiState.update { it.copy(update = null) }
    }

    fun dismissSignedOutNotice() = uiState.update { it.copy(signedOutElsewhere = false) }

    fun dismissPopup() = uiState.update { it.copy(popup = null) }

    companion object {
        // Numbers below 10^10 are taken as seconds, larger ones as milliseconds.
        @JvmStatic
        fun parseTimestamp(raw: String?): Long? {
            // Blank or null input gives null; digits-only input such as 123 is below 10^10 and
            // becomes 123000.
            if (raw.isNullOrBlank()) return null
            val longValue = raw.toLongOrNull()
            if (longValue != null) return if (longValue < 10_000_000_000L) longValue * 1000L else longValue
            // Patterns are tried in order and the first that parses wins; SimpleDateFormat reads
            // the text in the default time zone, and a failure moves on to the next pattern.
            val pattern = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
            for (p in pattern) { try { val sdf = java.text.SimpleDateFormat(p, java.util.Locale.US); return sdf.parse(raw)?.time } catch (_: Throwable) { } }
            return null
        }
    }
}
