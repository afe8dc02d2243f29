/*
 * Test helpers: the backend stand-in on the port of the app's base URL, fresh for each test, with
 * a device network that reaches it, and waits that let the main looper run.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.alnedex.eflixtv.R
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object TestBackend {
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        BackendServer.start(URI(app.getString(R.string.api_base_url)).port)
        BackendServer.reset()
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
    }

    /** Gives the backend stand-in, until the next test starts it, a paid account whose package holds every category. */
    fun addPaidAccount() = BackendServer.addAccount("paid", Json.parseToJsonElement(
        """{"password": "paid-pass", "status": "active", "validUntil": "2099-12-31", "package": ["News", "Sports", "Movies"]}""",
    ).jsonObject)

    /** Sets the device id that this install sends, as if the app ran on another device. */
    fun asDevice(id: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences(DeviceIdProvider.PREFERENCES, 0).edit()
            .putString(DeviceIdProvider.KEY, id).commit()
    }

    /** Lets the main looper's clock run on by the given time. */
    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

    /** Lets the main looper and the network calls run for a while of the app's time. */
    fun settle(millis: Long = 2000) = repeat((millis / 100).toInt()) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }

    /** The texts that the views below view show. */
    fun texts(view: View): List<TextView> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> if (view.text.isNullOrEmpty()) emptyList() else listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
