/*
 * The TV screen as Robolectric starts MainActivity on a leanback device, driven by real key events
 * through KeyEventHandler.
 */
package com.alnedex

import android.content.Intent
import android.view.KeyEvent
import com.alnedex.eflixtv.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.AccountPreferences
import unnamed.ApiClient
import unnamed.PausedStatus
import unnamed.PlayingStatus
import unnamed.SettingsRepository
import unnamed.TestBackend
import unnamed.TestBackend.asDevice
import unnamed.TestBackend.settle
import unnamed.TestBackend.waitFor

@RunWith(RobolectricTestRunner::class)
class TvKeysTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val playing get() = activity.getViewModel().connectionManager.stateHolder.value

    @Before
    fun startBackend() {
        TestBackend.start()
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /** Starts the app as a TV whose remote has left touch mode, with no dialog over the screen. */
    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // requestFocusFromTouch takes the window out of touch mode so D-pad keys move focus, and
        // both dialogs are dismissed through the view model so no dialog takes the keys.
        activity.window.decorView.requestFocusFromTouch()
        settle()
        activity.getViewModel().run {
            dismissUpdate()
            dismissPopup()
        }
        settle(300)
    }

    /**
     * Each code is sent as a down then an up event, and settle(100) after each pair lets the app
     * act before the next key.
     */
    private fun press(vararg codes: Int) = codes.forEach {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        settle(100)
    }

    private fun texts() = TestBackend.texts(activity.window.decorView).map { it.text.toString() }

    @Test
    fun channelKeysAndTheDpadSwitchChannelsWrappingAround() {
        launch()
        assertEquals("news24", playing.channel?.id)
        // The order wraps: up from news24 goes to worldnews, two downs go worldnews to news24 to
        // retro, and one up returns to news24.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("worldnews", playing.channel?.id)
        press(KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("retro", playing.channel?.id)
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("news24", playing.channel?.id)
    }

    @Test
    fun digitsTypeUpToFourDigitsThatPlayOnceTypingPauses() {
        launch()
        // Five digits are typed, but only the last four stay on screen; no channel answers 2345,
        // so after the pause news24 is still playing.
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_5)
        assertTrue(activity.getString(R.string.channel_number, "2345") in texts())
        settle(1500)
        assertEquals("news24", playing.channel?.id)
        // A lone 5 plays cinema1 once typing pauses, and the typed number disappears.
        press(KeyEvent.KEYCODE_NUMPAD_5)
        settle(1500)
        assertEquals("cinema1", playing.channel?.id)
        assertFalse(activity.getString(R.string.channel_number, "5") in texts())
    }

    @Test
    fun playPauseKeysPauseAndResume() {
        launch()
        waitFor { playing.status == PlayingStatus }
        // The toggle key pauses, MEDIA_PLAY resumes and MEDIA_PAUSE pauses again, with each pause
        // taking effect at once.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(PausedStatus, playing.status)
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        waitFor { playing.status == PlayingStatus }
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertEquals(PausedStatus, playing.status)
    }

    @Test
    fun okPlaysTheSuggestionRetriesAFailedLoadOrOpensTheOverlay() {
        val client = ApiClient(app, AccountPreferences(app), { _: Any? -> })
        for (device in listOf("tv", "other")) {
            asDevice(device)
            // The same account signs in as "tv" and then as "other"; with autoConnect off and the
            // device back to "tv", the launch's catalogue load fails, which loadFailed confirms.
            runBlocking { client.login("alice", "alice-pass") }
        }
        asDevice("tv")
        SettingsRepository(app).update { it.copy(autoConnect = false) }
        launch()
        assertTrue(activity.getViewModel().uiState.value.loadFailed)
        // Centre on a failed load retries it; the catalogue arrives but nothing plays until Enter
        // plays the suggested news24.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { activity.getViewModel().uiState.value.config != null }
        settle(300)
        assertNull(playing.channel)
        press(KeyEvent.KEYCODE_ENTER)
        assertEquals("news24", playing.channel?.id)

        // Centre while playing opens the channel overlay, channel keys still switch under it, and
        // Back closes it.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue("1  News 24" in texts())
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("worldnews", playing.channel?.id)
        press(KeyEvent.KEYCODE_BACK)
        assertFalse("1  News 24" in texts())
    }

    @Test
    fun leftAndRightOpenTheSidePanelAndBackAsksWhetherToExit() {
        launch()
        // Right opens the side panel, whose first row holds the number, name and group; the first
        // Back closes it, the second asks about exiting, and the third dismisses the question
        // without finishing the activity.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(texts().any { it.startsWith("1  News 24\nNews") })
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(texts().any { it.startsWith("1  News 24") })
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.getString(R.string.exit_question) in texts())
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.getString(R.string.exit_question) in texts())
        assertFalse(activity.isFinishing)
    }
}
