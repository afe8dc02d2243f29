/*
 * MainActivity as Robolectric starts it, against the backend stand-in: the start, links, the
 * lifecycle, picture-in-picture, the menus, the dialogs and the phone's landscape full screen.
 */
package com.alnedex

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.WindowInsetsController
import com.alnedex.eflixtv.R
import kotlinx.coroutines.flow.update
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
import org.robolectric.util.ReflectionHelpers
import unnamed.ErrorStatus
import unnamed.LocaleManager
import unnamed.PlayerState
import unnamed.PlayingStatus
import unnamed.TestBackend
import unnamed.TestBackend.settle
import unnamed.TestBackend.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * activity is a getter over controller, so after recreate, newIntent or a second launch it
     * returns the instance now running; player likewise reads the view model's state flow afresh
     * on every call, which lets waitFor lambdas see changes.
     */
    private val activity get() = controller.get()
    private val player: PlayerState get() = activity.getViewModel().connectionManager.stateHolder.value

    @Before
    fun startBackend() = TestBackend.start()

    @After
    fun close() {
        // Every test must call launch first, because this teardown uses the lateinit controller;
        // pause, stop and destroy walk the activity down in the order Android would.
        controller.pause().stop().destroy()
    }

    /**
     * The leanback feature is set before the activity is built so the activity sees it from
     * creation; a link becomes the data of an ACTION_VIEW intent, and setup drives the activity up
     * to resumed.
     */
    private fun launch(link: String? = null, tv: Boolean = false): MainActivity {
        if (tv) shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /**
     * Writes the Robolectric shadow's isInPictureInPictureMode field directly, so the activity
     * reports the mode without entering it; tests put it back with pip(false).
     */
    private fun pip(on: Boolean) = ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", on)
    private fun texts() = TestBackend.texts(activity.window.decorView).map { it.text.toString() }
    private fun tap(text: Int, vararg args: Any) = tap(activity.getString(text, *args))
    private fun tap(text: String) {
        // last picks the final match in TestBackend.texts order when a label appears more than
        // once, and throws NoSuchElementException when the text is absent; settle(500) then lets
        // the click's work finish.
        TestBackend.texts(activity.window.decorView).last { it.text.toString() == text }.performClick()
        settle(500)
    }

    /** Turns the device: the activity handles the change itself, as its manifest says. */
    private fun rotate(orientation: String) {
        // The qualifier changes the resources configuration, and the activity and view tree are
        // told by hand because the activity handles the change itself and is not recreated;
        // rotate("land") adds the landscape qualifier.
        RuntimeEnvironment.setQualifiers("+$orientation")
        val config = Configuration(app.resources.configuration)
        activity.onConfigurationChanged(config)
        activity.window.decorView.dispatchConfigurationChanged(config)
        settle(300)
    }

    /** The app's own link scheme, as its manifest declares it. */
    private fun appLink(name: String): String {
        val filters = shadowOf(app.packageManager).getIntentFiltersForActivity(ComponentName(app, MainActivity::class.java))
        val scheme = filters.flatMap { filter -> (0 until filter.countDataSchemes()).map(filter::getDataScheme) }.first { it != "https" }
        return "$scheme://channel/$name"
    }

    @Test
    fun startShowsTheSplashThenTheScreenInBengali() {
        launch()
        assertTrue(activity.getString(R.string.app_name) in texts())
        // After settle the splash's app name is gone and the channel row "1  News 24" shows, with
        // Bengali as both the app locale and the resources' language.
        settle()
        assertFalse(activity.getString(R.string.app_name) in texts())
        assertTrue("1  News 24" in texts())
        assertEquals("bn", LocaleManager.getApplicationLocales().toLanguageTags())
        assertEquals("bn", activity.resources.configuration.locales[0].language)
        // The phone activity is torn down here because the next launch replaces controller and
        // @After closes only the last one.
        controller.pause().stop().destroy()

        launch(tv = true)
        settle()
        // Walks the view tree level by level: each step maps the views to all children of the
        // ViewGroups among them, and ifEmpty(null) ends the sequence at a level with no children;
        // flatten then yields every view for the TvScreen name check.
        assertTrue(generateSequence(listOf(activity.window.decorView)) { views -> views.flatMap { (it as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().any { it.javaClass.simpleName == "TvScreen" })
        assertFalse(activity.getString(R.string.previous) in texts())
        assertTrue(activity.getViewModel().isTvDevice)
    }

    @Test
    fun linksPlayTheirChannelAtLaunchAndLaterAndOtherNamesChangeNothing() {
        // %20 decodes to a space, so the ch parameter is "World News", which must select channel
        // id worldnews and reach PlayingStatus.
        launch("https://example.com/watch?ch=World%20News")
        waitFor { player.channel?.id == "worldnews" && player.status == PlayingStatus }
        // A link delivered to the running activity switches at once, with no waitFor, from
        // worldnews to retro.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(appLink("Retro Movies"))))
        assertEquals("retro", player.channel?.id)
        // A blank ch name, an unknown channel and an ftp scheme must each leave retro playing.
        for (link in listOf("https://example.com/watch?ch=%20", appLink("Nowhere"), "ftp://channel/News%2024")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            assertEquals("retro", player.channel?.id)
        }
    }

    @Test
    fun stopPausesUnlessPipKeepAliveOrRotationAndStartResumes() {
        launch()
        waitFor { player.status == PlayingStatus }
        val exo = activity.getViewModel().connectionManager.player
        controller.pause().stop()
        // A plain stop clears playWhenReady; the next two blocks show that keepAlive and
        // picture-in-picture each keep it set through a stop.
        assertFalse(exo.playWhenReady)
        controller.start().resume()
        waitFor { exo.isPlaying() }

        activity.getViewModel().settings.update { it.copy(keepAlive = true) }
        controller.pause().stop()
        assertTrue(exo.playWhenReady)
        controller.start().resume()
        activity.getViewModel().settings.update { it.copy(keepAlive = false) }
        pip(true)
        controller.pause().stop()
        assertTrue(exo.playWhenReady)
        controller.start().resume()
        pip(false)

        val model = activity.getViewModel()
        controller.recreate()
        // recreate must hand the new activity the same view model, and playback carries on through
        // it.
        assertSame(model, activity.getViewModel())
        assertTrue(exo.playWhenReady)

        // Once playback has failed as Unsupported, a stop and start cycle must keep the error and
        // must not set playWhenReady again.
        model.connectionManager.setPlaybackStatus(unnamed.PlaybackError.Unsupported)
        controller.pause().stop().start().resume()
        assertTrue(player.status is ErrorStatus)
        assertFalse(exo.playWhenReady)
    }

    @Test
    fun pictureInPictureFromTheButtonAndFromLeavingOnApi26To30() {
        launch()
        waitFor { player.status == PlayingStatus }
        settle()
        // Later and Close clear the two dialogs the start shows, so the pip button underneath can
        // be tapped.
        tap(R.string.later)
        tap(R.string.close)
        tap(R.string.pip)
        assertTrue(activity.isInPictureInPictureMode)
        // The mode change is reported by hand; in picture-in-picture the screen must show exactly
        // one text, the channel name over the video_playing line.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        settle(300)
        assertEquals(listOf("News 24\n" + activity.getString(R.string.video_playing)), texts())
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        pip(false)

        // SDK_INT is forced to 30 so userLeaving follows the API 26 to 30 route into
        // picture-in-picture; finally sets 35 again so later tests do not run with 30.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            controller.userLeaving()
            assertTrue(activity.isInPictureInPictureMode)
            controller.pause().stop().destroy()
            launch(tv = true)
            waitFor { player.status == PlayingStatus }
            controller.userLeaving()
            // On a TV, leaving the app does not enter picture-in-picture.
            assertFalse(activity.isInPictureInPictureMode)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun accountPanelSignsInAndOutAndTheLanguagePickerChangesTheLanguage() {
        launch()
        settle()
        tap(R.string.later)
        tap(R.string.close)
        tap(R.string.menu)
        val fields = activity.window.decorView.touchables.filterIsInstance<android.widget.EditText>()
        // Destructuring takes the first two fields whose hint matches, in touchables order, so the
        // username field must come before the password field on screen.
        val (username, password) = fields.filter { it.hint in listOf(activity.getString(R.string.username), activity.getString(R.string.password)) }
        username.setText("alice")
        password.setText("wrong")
        tap(R.string.sign_in)
        waitFor { "Wrong username or password" in texts() }
        // The server's error text must survive a rotation, since the activity keeps its views and
        // state.
        rotate("land")
        assertTrue("Wrong username or password" in texts())
        password.setText("alice-pass")
        tap(R.string.sign_in)
        // Success closes the panel, so sign_out disappears from the screen, and a subscription is
        // stored.
        waitFor { activity.getString(R.string.sign_out) !in texts() && activity.getViewModel().uiState.value.subscription != null }
        rotate("port")
        tap(R.string.menu)
        tap(R.string.sign_out)
        // Signing out clears the subscription at once, without waiting.
        assertNull(activity.getViewModel().uiState.value.subscription)

        tap(R.string.close)
        tap(R.string.language)
        // Choosing English sets the app locale to "en", and the screen redraws with English labels
        // and hints.
        tap("English")
        assertEquals("en", LocaleManager.getApplicationLocales().toLanguageTags())
        assertTrue("Previous" in texts())
        assertTrue(activity.window.decorView.touchables.any { it is android.widget.EditText && it.hint == "Search channels" })
    }

    @Test
    fun dialogsShowOneAtATimeAndDoWhatTheyOffer() {
        launch()
        settle()
        val viewModel = activity.getViewModel()
        // The signed-out notice is raised while the update dialog is open; it must wait behind
        // that dialog and show only after Later.
        viewModel.uiState.update { it.copy(signedOutElsewhere = true) }
        settle(300)
        assertTrue(activity.getString(R.string.update_title) in texts())
        assertFalse(activity.getString(R.string.msg_signed_out_other_device) in texts())
        tap(R.string.update)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // An empty Query matches every download, and the first row holds the one request the
        // update tap queued.
        val id = app.getSystemService(DownloadManager::class.java)!!.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = downloads.getRequest(id)
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        settle(1000)
        // Once the download reports success, the activity starts an install intent typed as an
        // Android package archive.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        tap(R.string.later)
        assertTrue(activity.getString(R.string.msg_signed_out_other_device) in texts())
        tap(R.string.ok)
        assertFalse(viewModel.uiState.value.signedOutElsewhere)
        // OK clears signedOutElsewhere, and the welcome popup comes next.
        assertTrue("Welcome" in texts())
        tap("Call support")
        // Call support starts no activity here, while Help centre opens the help page link.
        assertNull(shadowOf(activity).nextStartedActivity)
        tap("Help centre")
        assertEquals(Uri.parse("https://example.com/help"), shadowOf(activity).nextStartedActivity.data)
        tap(R.string.close)
        assertFalse("Welcome" in texts())
    }

    @Test
    fun phoneLandscapeIsFullScreenWithoutBarsAndBackLeavesIt() {
        launch()
        settle()
        tap(R.string.later)
        tap(R.string.close)
        rotate("land")
        // Phone landscape hides the navigation buttons and lets the system bars appear only on a
        // swipe.
        assertFalse(activity.getString(R.string.previous) in texts())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        activity.onBackPressed()
        // Back in landscape does not close the screen; it requests orientation 12, and once the
        // device is portrait and 1500 ms have passed, the request goes back to -1.
        assertEquals(12, activity.requestedOrientation)
        rotate("port")
        assertTrue(activity.getString(R.string.previous) in texts())
        settle(1500)
        assertEquals(-1, activity.requestedOrientation)
    }
}
