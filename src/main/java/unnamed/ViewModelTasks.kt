/*
 * The view model's tasks: loading the catalogue (LoadTask: kind 0 the first load, 1 a refresh),
 * the retry timer after a failed load, warming the preload items, keeping the settings and the
 * last channel in step (StateObserverTask), the sign-in lost to another device (PlayerEventTask)
 * and moving on from a channel the server no longer finds (NextChannelTask).
 */
package unnamed

import com.alnedex.eflixtv.R
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.Request

class LoadTask(val viewModel: ServerSelectionViewModel, completion: Continuation<Any?>?, val kind: Byte) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val state = viewModel.uiState
        state.update { it.copy(isLoading = true, loadPhase = LoadPhase.Loading, retrySeconds = 0) }
        val result = viewModel.playbackController.fetchCatalog()
        if (result is ApiSuccess) {
            val config = result.value as ServerConfig
            state.update {
                it.copy(loadFailed = false, loadPhase = LoadPhase.Loaded, errorMessage = null, popup = if (kind.toInt() == 0) config.popup else it.popup)
            }
            viewModel.applyConfig(config, kind.toInt() == 1)
        } else {
            val app = viewModel.getApplication()
            val message = if (result is ApiHttpError) app.getString(R.string.error_server, result.code) else app.getString(R.string.error_network)
            state.update { it.copy(isLoading = false, loadFailed = true, loadPhase = LoadPhase.Failed, errorMessage = message) }
            viewModel.startRefreshTimer()
        }
    }
}

class RetryTask(val seconds: Int, val viewModel: ServerSelectionViewModel, completion: Continuation<Any?>?) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        viewModel.uiState.update { it.copy(retrySeconds = seconds) }
        delay(seconds * 1000L)
        if (viewModel.uiState.value.config == null) viewModel.requestRefresh()
    }
}

class PreloadTask(val items: List<*>, val viewModel: ServerSelectionViewModel, completion: Continuation<Any?>?) : SuspendBlock() {
    override suspend fun run(receiver: Any?) = withContext(Dispatchers.IO) {
        for (item in items) {
            runCatching { viewModel.playbackController.httpClient.newCall(Request.Builder().url(item.toString()).build()).execute().close() }
        }
    }
}

class StateObserverTask(val viewModel: ServerSelectionViewModel, completion: Continuation<Any?>?, val kind: Byte) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val controller = viewModel.connectionManager
        if (kind.toInt() == 0) {
            viewModel.settings.settingsFlow.collect { settings ->
                viewModel.uiState.update { it.copy(session = settings) }
                controller.dataSaverEnabled = settings.dataSaver
                controller.applyDataSaver()
            }
        } else {
            controller.stateHolder.map { it.channel?.id }.distinctUntilChanged().collect { id ->
                if (id != null) viewModel.settings.update { it.copy(lastServerId = id) }
            }
        }
    }
}

/** The backend client's callback when the account signed in on another device. */
class PlayerEventTask(val viewModel: ServerSelectionViewModel, completion: Continuation<Any?>?, val kind: Byte) : (Any?) -> Any? {
    override fun invoke(cont: Any?): Any? {
        viewModel.clearSelection()
        viewModel.uiState.update { it.copy(signedOutElsewhere = true) }
        return Unit
    }
}

/** Plays the next channel after the server no longer found the one that was playing. */
class NextChannelTask(val viewModel: ServerSelectionViewModel, val removedId: String, val next: Channel, completion: Continuation<Any?>?, val kind: Byte) :
    SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        if (viewModel.connectionManager.stateHolder.value.channel?.id == removedId) viewModel.connectTo(next)
    }
}
