/*
 * The activity's lambda classes, each an R8 group whose byte tag picks the body, and the callback
 * bundles that MainActivity hands to the screens and menu panels: the view-model producers, bar
 * styles, orientation and full screen, the restart blocks of Content, the remembered menu and
 * splash state, menu changes, activity actions, settings actions, the method references, and the
 * effects (keep-screen-on and picture-in-picture, system bars, closing the menu, the splash wait,
 * the update download).
 */
package unnamed

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.alnedex.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

enum class MenuState { None, Account, Language }

class ViewModelLambda(private val activity: BaseActivity, private val tag: Byte) : Callback {
    override fun invoke(): Any = when (tag.toInt()) {
        0 -> activity.defaultViewModelProviderFactory
        1 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}

/** Whether the resources are in night mode. */
class StyleLambda(private val tag: Byte) : (Resources) -> Boolean {
    override fun invoke(resources: Resources) =
        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/** After full screen was left by turning the phone upright, the sensor picks the orientation again. */
class OrientationRunnable(private val activity: MainActivity, private val tag: Byte) : Runnable {
    override fun run() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

/** Tag 3 is the root content; the others compose Content again with its flags. */
class RecomposeBlock(private val activity: MainActivity, private val flags: Int, private val tag: Byte) : (Composer, Int) -> Any? {
    constructor(activity: MainActivity, tag: Byte) : this(activity, 0, tag)

    override fun invoke(composer: Composer, changed: Int): Any? {
        activity.Content(if (tag.toInt() == 3) 0 else flags or 1, composer)
        return Unit
    }
}

/** 15: the menu state, 14: whether the splash is done. */
class InitialValueLambda(private val tag: Byte) : Callback {
    override fun invoke(): Any = StateUtils.mutableStateOf(if (tag.toInt() == 15) MenuState.None else false)
}

/** 10 and 11 open the account panel, 12 the language picker; the others close the menu. */
class ParamLambda(private val menu: MutableValue<Any?>, private val tag: Byte) : Callback {
    override fun invoke(): Any? {
        menu.value = when (tag.toInt()) {
            10, 11 -> MenuState.Account
            12 -> MenuState.Language
            else -> MenuState.None
        }
        return Unit
    }
}

class ClickLambda(private val activity: MainActivity, private val tag: Byte) : Callback {
    override fun invoke(): Any? {
        val viewModel = activity.getViewModel()
        when (tag.toInt()) {
            0 -> viewModel.switchServerByOffset(-1)
            1 -> viewModel.switchServerByOffset(1)
            2 -> runCatching { MainActivity.buildPipParams(false)?.let(activity::enterPictureInPictureMode) }
            3 -> open(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            4 -> viewModel.connectionManager.stateHolder.value.channel?.let(viewModel::connectTo)
            5 -> viewModel.requestRefresh()
            6 -> activity.finish()
            else -> open(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        return Unit
    }

    private fun open(intent: Intent) = runCatching { activity.startActivity(intent) }
}

/** 0 leaves landscape full screen; 1 switches between full screen and portrait. */
class ChannelLambda(private val activity: MainActivity, private val fullScreen: Boolean, private val tag: Byte) : Callback {
    override fun invoke(): Any? {
        activity.requestedOrientation = if (tag.toInt() == 1 && !fullScreen) {
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
        return Unit
    }
}

/** Hides the system bars in full screen, a swipe shows them for a while; shows them otherwise. */
class ModeLambda(private val activity: MainActivity, private val fullScreen: Boolean, completion: Continuation<Any?>?, private val tag: Byte) :
    SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val controller = activity.window.insetsController ?: return
        if (fullScreen) {
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsets.Type.systemBars())
        } else {
            controller.show(WindowInsets.Type.systemBars())
        }
    }
}

/** The account panel's sign-in: a signed-in account closes the panel. */
class StateLambda(private val activity: MainActivity, private val menu: MutableValue<Any?>, private val tag: Byte) : SuspendFunction2 {
    override fun h(o: Any?, o1: Any?): Any? {
        activity.getViewModel().login(o as String, o1 as String) { if (it) menu.value = MenuState.None }
        return Unit
    }
}

/** An error on the screen closes the account panel. */
class ErrorLambda(private val menu: MutableValue<Any?>, completion: Continuation<Any?>?, private val tag: Byte) : SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        menu.value = MenuState.None
    }
}

/** Downloads the update, waits for it and opens the installer with it. */
class UpdateLambda(private val activity: MainActivity, private val update: UpdateInfo, private val scope: CompositionScope, private val tag: Byte) :
    Callback {
    override fun invoke(): Any? {
        val manager = activity.getSystemService(DownloadManager::class.java)!!
        val id = manager.enqueue(
            DownloadManager.Request(Uri.parse(update.downloadUrl))
                .setMimeType(APK)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "update-${update.versionCode}.apk")
        )
        scope.launch {
            if (runLambda(this) { DownloadSuspendLambda(manager, id, it, 2) } == true) {
                val apk = manager.getUriForDownloadedFile(id) ?: return@launch
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(apk, APK).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
        }
        return Unit
    }

    companion object {
        const val APK = "application/vnd.android.package-archive"
    }
}

class NoopLambda(private val tag: Byte) : KeyEventProcessor {
    override fun process(input: Any?): Any = Unit
}

/** 1 sets the app's language; the others set a user setting: 2 auto-connect, 3 data saver, 0 and 4 keep-alive. */
class ActionLambda(private val activity: MainActivity, private val tag: Byte) : KeyEventProcessor {
    override fun process(input: Any?): Any {
        if (tag.toInt() == 1) {
            LocaleManager.setApplicationLocales(LocaleUtils.forLanguageTags(input as String))
        } else {
            val on = input as Boolean
            activity.getViewModel().settings.update {
                when (tag.toInt()) {
                    2 -> it.copy(autoConnect = on)
                    3 -> it.copy(dataSaver = on)
                    else -> it.copy(keepAlive = on)
                }
            }
        }
        return Unit
    }
}

/** A bound one-argument method reference; the tag names the method it calls on target. */
class FunctionReference(val arity: Int, val target: Any, val owner: Class<*>, val name: String, val signature: String, val flags: Int, private val tag: Byte) :
    Lambda, KeyEventProcessor {
    override fun process(input: Any?): Any? {
        when (tag.toInt()) {
            4, 9 -> (target as ServerSelectionViewModel).connectTo(input as Channel)
            10 -> (target as ServerSelectionViewModel).switchServerByOffset(input as Int)
            11 -> return (target as ServerSelectionViewModel).jumpToNumber(input as Int)
            2, 5 -> (target as ServerSelectionViewModel).setStatus(input as StatusFilter)
            3, 6 -> (target as ServerSelectionViewModel).setNotice(input as String?)
            7 -> (target as PlayerController).setQuality(input as Int?)
            else -> (target as MainActivity).openUrl(input as String)
        }
        return Unit
    }
}

/** A bound method reference without arguments; the tag names the method it calls on target. */
class ReflectiveFunction(val arity: Int, val target: Any, val owner: Class<*>, val name: String, val signature: String, val flags: Int, private val tag: Byte) :
    Lambda, Callback {
    override fun invoke(): Any? {
        when (tag.toInt()) {
            6, 11 -> (target as PlayerController).togglePlayPause()
            5, 7 -> (target as ServerSelectionViewModel).retry()
            8 -> (target as ServerSelectionViewModel).dismissUpdate()
            9 -> (target as ServerSelectionViewModel).dismissSignedOutNotice()
            10 -> (target as ServerSelectionViewModel).dismissPopup()
            12 -> (target as ServerSelectionViewModel).clearLoginError()
            else -> (target as ServerSelectionViewModel).clearSelection()
        }
        return Unit
    }
}

/** Keeps the screen on while a channel plays and, from API 31, lets a playing enabled channel enter picture-in-picture by itself. */
class ChannelCoroutine(private val active: Boolean, private val activity: MainActivity, private val playerState: MutableValue<Any?>, completion: Continuation<Any?>?) :
    SuspendBlock() {
    override suspend fun run(receiver: Any?) {
        val window = activity.window
        if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= 31 && !activity.getViewModel().isTvDevice) {
            val autoEnter = active && (playerState.value as PlayerState).channel?.enabled == true
            MainActivity.buildPipParams(autoEnter)?.let(activity::setPictureInPictureParams)
        }
    }
}

/** Waits until the UI state is no longer loading. */
class ReadyConditionTask(private val readyState: MutableValue<*>, completion: Continuation<Any?>?, private val kind: Byte) : SuspendBlock() {
    override suspend fun run(receiver: Any?) = SnapshotHelpers.snapshotFlow { (readyState.value as UiState).isLoading }.first { it == false }
}

class ChannelActions(@JvmField val account: Callback, @JvmField val language: Callback, @JvmField val reload: Callback, @JvmField val refresh: Callback)

class KeyEventContext(
    @JvmField val sessionHolder: KeyEventProcessor,
    @JvmField val processor: KeyEventProcessor,
    @JvmField val jumpToNumber: KeyEventProcessor,
    @JvmField val ui: Callback,
    @JvmField val setCategory: KeyEventProcessor,
    @JvmField val setSearch: KeyEventProcessor,
    @JvmField val closeMenu: Callback,
    @JvmField val actions: ChannelActions,
    @JvmField val openMenu: Callback,
    @JvmField val exit: Callback,
    @JvmField val networkSettings: Callback,
    @JvmField val player: Callback
)

class ContentSlots(
    @JvmField val select: KeyEventProcessor,
    @JvmField val previous: Callback,
    @JvmField val next: Callback,
    @JvmField val togglePause: Callback,
    @JvmField val setKeepAlive: KeyEventProcessor,
    @JvmField val setCategory: KeyEventProcessor,
    @JvmField val setSearch: KeyEventProcessor,
    @JvmField val toggleFullScreen: Callback,
    @JvmField val enterPip: Callback?,
    @JvmField val setQuality: KeyEventProcessor,
    @JvmField val closeMenu: Callback,
    @JvmField val actions: ChannelActions,
    @JvmField val openMenu: Callback,
    @JvmField val exit: Callback,
    @JvmField val retry: Callback
)

class MenuCallbacks(
    @JvmField val login: SuspendFunction2,
    @JvmField val clearLoginError: Callback,
    @JvmField val logout: Callback,
    @JvmField val onFocus: KeyEventProcessor,
    @JvmField val setLanguage: KeyEventProcessor,
    @JvmField val setAutoConnect: KeyEventProcessor,
    @JvmField val setDataSaver: KeyEventProcessor,
    @JvmField val setKeepAlive: KeyEventProcessor,
    @JvmField val languageSettings: Callback,
    @JvmField val exit: Callback
)
