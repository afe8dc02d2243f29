/*
 * The user's settings, kept in the app's preferences and read as a flow, and the watcher that
 * tells the player controller whether the app is in the foreground.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet

class SettingsRepository(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Seeded once from read() at construction; this has to come after preferences, since read()
     * needs it.
     */
    private val state = MutableStateFlow(read())
    val settingsFlow: StateFlow<UserSettings> = state

    fun update(change: (UserSettings) -> UserSettings) {
        // updateAndGet changes the flow atomically and returns the new value, so `change` may run
        // more than once and should have no side effects; every field is then rewritten, and
        // apply() saves them in the background.
        val next = state.updateAndGet(change)
        preferences.edit()
            .putString("favorites", next.favorites.joinToString(","))
            .putString("hidden", next.hiddenIds.joinToString(","))
            .putString("last_server", next.lastServerId)
            .putBoolean("auto_connect", next.autoConnect)
            .putBoolean("keep_alive", next.keepAlive)
            .putBoolean("data_saver", next.dataSaver)
            .putString("theme", next.theme)
            .apply()
    }

    /**
     * A missing key reads as "", which splits to [""] and then filters to an empty list; "a,,b"
     * gives [a, b].
     */
    private fun list(key: String) = preferences.getString(key, "").orEmpty().split(',').filter { it.isNotEmpty() }

    /**
     * Defaults when nothing is saved: auto-connect on, keep-alive and data saver off, theme
     * "system".
     */
    private fun read() = UserSettings(
        list("favorites"),
        list("hidden"),
        preferences.getString("last_server", null),
        preferences.getBoolean("auto_connect", true),
        preferences.getBoolean("keep_alive", false),
        preferences.getBoolean("data_saver", false),
        preferences.getString("theme", "system")!!
    )
}

/**
 * Tells the connection manager the app is in the foreground from onStart until onStop.
 */
class LifecycleWatcher(private val viewModel: ServerSelectionViewModel) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) = viewModel.connectionManager.setForeground(true)
    override fun onStop(owner: LifecycleOwner) = viewModel.connectionManager.setForeground(false)
}
