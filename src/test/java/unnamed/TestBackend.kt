/*
 * Test helpers: the backend stand-in on the port of the app's base URL, fresh for each test, and a
 * wait that lets the main looper run until a condition holds.
 */
package unnamed

import android.os.Looper
import backend.BackendServer
import com.alnedex.eflixtv.R
import java.net.URI
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object TestBackend {
    fun start() {
        BackendServer.start(URI(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port)
        BackendServer.reset()
    }

    /** Sets the device id that this install sends, as if the app ran on another device. */
    fun asDevice(id: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences(DeviceIdProvider.PREFERENCES, 0).edit()
            .putString(DeviceIdProvider.KEY, id).commit()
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
