/*
 * The player controller against the backend stand-in and the player stand-in: locked and free
 * channels, every error code the server sends, falling back to the next source, the countdown,
 * going offline and back, pausing and the quality.
 */
package unnamed

import android.net.ConnectivityManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.TestBackend.asDevice
import unnamed.TestBackend.idleFor
import unnamed.TestBackend.waitFor

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var vm: ServerSelectionViewModel
    /**
     * These getters read the view model's current state on each call, so waitFor conditions see
     * updates.
     */
    private val controller get() = vm.connectionManager
    private val status get() = controller.stateHolder.value.status
    private fun channel(id: String) = vm.uiState.value.channels().first { it.id == id }

    @Before
    fun loadCatalogue() {
        TestBackend.start()
        asDevice("viewer")
        vm = ServerSelectionViewModel(app)
        waitFor("the default channel to play") { status == PlayingStatus }
    }

    @After
    fun clear() = vm.clear()

    private fun connect(id: String, expected: PlaybackStatus) {
        // "ghost" is not in the catalogue, so its Channel is built here; every other id must exist
        // or first throws.
        vm.connectTo(if (id == "ghost") Channel("ghost", "Ghost") else channel(id))
        waitFor("$id to give $expected") { status == expected }
    }

    /**
     * Replaces only the subscription in uiState; the copy keeps every other field as it was.
     */
    private fun subscribe(active: Boolean = true, lockedIds: List<String>? = null) =
        vm.uiState.update { it.copy(subscription = Subscription("active", active, "2099-12-31", lockedIds)) }

    @Test
    fun lockedChannelsStopWithTheirReasonUntilAPaidSignInAndFreeOnesPlay() {
        // The default channel loads with its title and the two tracks HD and SD.
        assertEquals("News 24", controller.player.currentMediaItem?.metadata?.title)
        assertEquals(listOf("HD", "SD"), controller.stateHolder.value.tracks.map { it.label })
        // Without a subscription sports1 stops as Premium, and the player's state becomes 1.
        connect("sports1", LockedStatus(LockReason.Premium))
        assertEquals(1, controller.player.playbackState)
        subscribe(lockedIds = listOf("sports1"))
        // An active subscription that lists sports1 gives NotInPackage, and an inactive one gives
        // Renew.
        connect("sports1", LockedStatus(LockReason.NotInPackage))
        subscribe(active = false)
        connect("sports1", LockedStatus(LockReason.Renew))
        TestBackend.addPaidAccount()
        vm.login("paid", "paid-pass") {}
        // After the paid account signs in, the locked sports1 plays without another connect.
        waitFor("the paid sign-in to play sports1") { status == PlayingStatus }
        connect("worldnews", PlayingStatus)
    }

    @Test
    fun eachServerErrorCodeLeadsWhereHandleErrorCodeSays() {
        connect("retro", Failed(PlaybackError.Unsupported))
        subscribe()
        connect("sports1", Failed(PlaybackError.Premium))
        TestBackend.addPaidAccount()
        runBlocking { vm.playbackController.login("paid", "paid-pass") }
        // With the paid account, sports2 is under maintenance and schedules a retry after 15.
        connect("sports2", RetryScheduled(15))
        // An unknown channel plays news24 in its place and keeps its id in retainedIds.
        connect("ghost", PlayingStatus)
        assertEquals("news24", controller.stateHolder.value.channel?.id)
        assertTrue("ghost" in vm.uiState.value.retainedIds)

        for ((user, code) in listOf("bob" to PlaybackError.NotInPackage, "dave" to PlaybackError.Renew, "carol" to null)) {
            asDevice(user)
            vm.login(user, "$user-pass") {}
            waitFor { !vm.uiState.value.signingIn }
            subscribe()
            // carol's code is null, meaning her refusal leads to RetryScheduled(15) rather than
            // Failed; bob's answer adds sports1 to his locked ids, and dave's clears validUntil.
            connect("sports1", if (code == null) RetryScheduled(15) else Failed(code))
            val subscription = vm.uiState.value.subscription!!
            if (code == PlaybackError.NotInPackage) assertTrue("sports1" in subscription.lockedChannelIds!!)
            if (code == PlaybackError.Renew) assertNull(subscription.validUntil)
        }

        asDevice("eager")
        // Eight direct fetches use up the device's allowance, so the connect that follows fails
        // with SlowDown.
        runBlocking { repeat(8) { vm.playbackController.fetchSources("news24") } }
        connect("news24", Failed(PlaybackError.SlowDown))
        val loads = controller.generation
        idleFor(8)
        // After idleFor(8) exactly one more load has started, seen in generation going up by one.
        assertEquals(loads + 1, controller.generation)
    }

    @Test
    fun brokenSourceFallsBackThenTheCountdownReloads() {
        connect("worldnews", PlayingStatus)
        // worldnews plays from its second source, at index 1.
        assertEquals(1, controller.sourceIndex)

        val news = channel("news24")
        val missing = StreamSource(vm.playbackController.baseUrl + "/streams/news24/missing.m3u8", "hls", "HD")
        // A list with only a source that is not served schedules a retry after 15, and after
        // idleFor(15 * 60) the channel is playing again.
        runBlocking { controller.handleErrorCode(news, true, listOf(missing), null, false) }
        waitFor { status == RetryScheduled(15) }
        idleFor(15 * 60)
        waitFor { status == PlayingStatus }
        // The countdown length follows speedIndex: index 1 gives 30 and index 5 gives 60.
        controller.speedIndex = 1
        controller.startCountdown()
        assertEquals(RetryScheduled(30), status)
        controller.speedIndex = 5
        controller.startCountdown()
        assertEquals(RetryScheduled(60), status)
    }

    @Test
    fun offlineShowsOfflineWithoutCountdownAndTheNetworkComingBackReloads() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val network = shadowOf(manager)
        val connected = manager.activeNetworkInfo
        // With no active network, a retry shows Offline and starts no progress job; onAvailable on
        // every registered callback then reloads until playback resumes.
        network.setActiveNetworkInfo(null)
        controller.retryCurrentSource()
        assertEquals(Offline, status)
        assertNull(controller.progressJob)
        network.setActiveNetworkInfo(connected)
        network.networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        waitFor { status == PlayingStatus }
    }

    @Test
    fun pausingResumingAndQuality() {
        controller.togglePlayPause()
        assertEquals(PausedStatus, status)
        assertFalse(controller.player.isPlaying())
        controller.togglePlayPause()
        waitFor { status == PlayingStatus }
        // Quality 1 switches the media item to the SD stream, seen in the URI ending in /sd.m3u8.
        controller.setQuality(1)
        assertEquals(1, controller.stateHolder.value.quality)
        waitFor { controller.player.isPlaying() }
        assertTrue(controller.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/sd.m3u8"))
    }
}
