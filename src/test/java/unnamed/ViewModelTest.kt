/*
 * The view model against the backend stand-in: choosing the first channel, retrying a failed
 * catalogue load, the update offer, stepping and filtering, clearing, and reading timestamps.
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
class ViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    private val models = mutableListOf<ServerSelectionViewModel>()

    @Before
    fun startBackend() = TestBackend.start()

    /**
     * Only models whose player is not yet released are cleared, so a model a test has already
     * cleared is not cleared a second time.
     */
    @After
    fun clearModels() = models.filter { !it.connectionManager.player.playerReleased }.forEach { it.clear() }

    private fun model() = ServerSelectionViewModel(app).also { models += it }
    /**
     * Blocks until the config is loaded. waitFor fails the test after about ten seconds.
     */
    private fun loaded(vm: ServerSelectionViewModel = model()) = vm.also { waitFor("catalogue") { it.uiState.value.config != null } }
    /**
     * The id of the channel the connection manager holds, or null when nothing is playing.
     */
    private fun playing(vm: ServerSelectionViewModel) = vm.connectionManager.stateHolder.value.channel?.id

    @Test
    fun firstChannelIsChosenInOrderAndAutoConnectsByDevice() {
        val vm = loaded()
        assertEquals("news24", playing(vm))
        val config = vm.uiState.value.config!!
        // Resets hasPrefetched and sets pendingServer before each selection, so earlier calls
        // leave nothing behind, then reports the channel that ends up playing.
        fun choose(config: ServerConfig, pending: String? = null): String? {
            vm.hasPrefetched = false
            vm.pendingServer = pending
            runBlocking { vm.selectInitialServer(config) }
            return playing(vm)
        }
        // A pending server given by its name, "World News", wins over the first channel.
        assertEquals("worldnews", choose(config, pending = "World News"))
        vm.settings.update { it.copy(lastServerId = "cinema1") }
        assertEquals("cinema1", choose(config))
        // An unknown last id falls back to the first channel.
        vm.settings.update { it.copy(lastServerId = "gone") }
        assertEquals("news24", choose(config))
        // With news24 dropped from the list, the first remaining channel, worldnews, is taken.
        assertEquals("worldnews", choose(config.copy(servers = config.servers.drop(1))))

        vm.connectTo(config.servers[0])
        vm.settings.update { it.copy(lastServerId = "worldnews") }
        // The device is not a TV, so autoConnectDevice "tv" keeps news24 playing and only suggests
        // the last server. With "mobile" it switches at once and leaves no suggestion.
        assertEquals("news24", choose(config.copy(defaults = config.defaults.copy(autoConnectDevice = "tv"))))
        assertEquals("worldnews", vm.uiState.value.suggestedServer?.id)
        assertEquals("worldnews", choose(config.copy(defaults = config.defaults.copy(autoConnectDevice = "mobile"))))
        assertNull(vm.uiState.value.suggestedServer)
        vm.connectTo(config.servers[0])
        // With autoConnect turned off, the last server is again only suggested.
        vm.settings.update { it.copy(lastServerId = "worldnews", autoConnect = false) }
        assertEquals("news24", choose(config))
        assertEquals("worldnews", vm.uiState.value.suggestedServer?.id)
        vm.clear()
        // The leanback feature makes the next model a TV device. It plays nothing until
        // autoConnect is on and autoConnectDevice is "tv".
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        val tv = loaded()
        assertTrue(tv.isTvDevice)
        assertNull(playing(tv))
        tv.settings.update { it.copy(autoConnect = true) }
        tv.hasPrefetched = false
        runBlocking { tv.selectInitialServer(config.copy(defaults = config.defaults.copy(autoConnectDevice = "tv"))) }
        assertEquals("worldnews", playing(tv))
    }

    @Test
    fun failedLoadRetriesAfter15Then30Then60SecondsAndARetryAsksAtOnce() {
        val client = ApiClient(app, AccountPreferences(app), { _: Any? -> })
        // Alice logs in as "tv" and then as "other", and the install is set back to "tv". The test
        // relies on this to make the next catalogue request from this install fail.
        fun refuseNextCatalogue() {
            for (device in listOf("tv", "other")) {
                asDevice(device)
                runBlocking { client.login("alice", "alice-pass") }
            }
            asDevice("tv")
        }
        refuseNextCatalogue()
        val vm = model()
        waitFor { vm.uiState.value.loadFailed }
        // The delay doubles after each failure. For example, retrySeconds stays 15 through 14 idle
        // seconds, and the 15th second starts a retry that fails and sets 30. The next pass goes
        // from 30 to 60.
        for ((waited, next) in listOf(15 to 30, 30 to 60)) {
            assertEquals(waited, vm.uiState.value.retrySeconds)
            refuseNextCatalogue()
            idleFor(waited - 1L)
            assertEquals(waited, vm.uiState.value.retrySeconds)
            idleFor(1)
            waitFor { vm.uiState.value.retrySeconds == next }
        }
        assertNull(vm.uiState.value.config)
        // No refusal is queued after the second pass, so retry() loads the catalogue straight away
        // without waiting out the 60 seconds.
        vm.retry()
        loaded(vm)
        assertFalse(vm.uiState.value.loadFailed)
    }

    @Test
    fun updateIsOfferedAboveVersion10AndADismissedOneReturnsOnlyWhenRequired() {
        val vm = loaded()
        assertEquals(12, vm.uiState.value.update?.versionCode)
        assertFalse(vm.uiState.value.updateRequired)
        val config = vm.uiState.value.config!!
        fun offer(version: Int, minimum: Int): UpdateInfo? {
            // The fetched config is applied again with only its update entry replaced.
            runBlocking { vm.applyConfig(config.copy(update = UpdateInfo(version, minimum, "http://localhost/app.apk")), false) }
            return vm.uiState.value.update
        }
        // After a dismiss, 12 with minimum 9 stays hidden and 10 with minimum 11 is not offered.
        // Version 13 with minimum 11 is shown and marked required.
        vm.dismissUpdate()
        assertNull(vm.uiState.value.update)
        assertNull(offer(12, 9))
        assertNull(offer(10, 11))
        assertNotNull(offer(13, 11))
        assertTrue(vm.uiState.value.updateRequired)
    }

    @Test
    fun steppingWrapsAroundTheListInUseWhichCategoryAndSearchFilter() {
        val vm = loaded()
        // Stepping back from the first channel wraps to the last one, retro.
        vm.switchServerByOffset(-1)
        assertEquals("retro", playing(vm))
        vm.switchServerByOffset(1)
        assertEquals("news24", playing(vm))
        vm.setStatus(SelectedStatus("Sports"))
        vm.connectTo(vm.uiState.value.filteredServers().first())
        vm.switchServerByOffset(1)
        // The Sports list holds sports1 and then sports2, so the second step wraps back to
        // sports1.
        assertEquals("sports2", playing(vm))
        vm.switchServerByOffset(1)
        assertEquals("sports1", playing(vm))
        vm.setStatus(AllStatuses)
        vm.setNotice("world")
        assertEquals(listOf("worldnews"), vm.uiState.value.filteredServers().map { it.id })
        // Number 5 reaches cinema1 even though the search shows only worldnews. Number 7 is
        // refused.
        assertTrue(vm.jumpToNumber(5))
        assertEquals("cinema1", playing(vm))
        assertFalse(vm.jumpToNumber(7))
    }

    @Test
    fun clearingReleasesThePlayerAndUndoesRegistrations() {
        val vm = loaded()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Loading registers exactly one network callback, and clearing must remove it.
        assertEquals(1, network.networkCallbacks.size)
        val player = vm.connectionManager.player
        vm.clear()
        assertTrue(player.playerReleased)
        assertTrue(network.networkCallbacks.isEmpty())
        assertTrue(MediaSession.SESSION_ID_TO_SESSION_MAP.isEmpty())
        // The thread is given up to two seconds to end after the release.
        player.l.s.thread.join(2000)
        assertFalse(player.l.s.thread.isAlive)
    }

    @Test
    fun timestampsAreReadAsSecondsMillisecondsOrDates() {
        // A short number is read as seconds and a 13-digit one as milliseconds. Dates are parsed
        // in the default time zone, so "00:01:30" adds 90,000 ms. A blank or unreadable value
        // gives null.
        assertEquals(123_000L, ServerSelectionViewModel.parseTimestamp("123"))
        assertEquals(1_700_000_000_000L, ServerSelectionViewModel.parseTimestamp("1700000000000"))
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).parse("2024-01-02")!!.time
        assertEquals(day, ServerSelectionViewModel.parseTimestamp("2024-01-02"))
        assertEquals(day + 90_000L, ServerSelectionViewModel.parseTimestamp("2024-01-02 00:01:30"))
        assertNull(ServerSelectionViewModel.parseTimestamp(" "))
        assertNull(ServerSelectionViewModel.parseTimestamp("soon"))
    }
}
