/*
 * Stand-ins for the AndroidX pieces MainActivity reaches under other names: BaseActivity is
 * ComponentActivity (lifecycle, saved-state registry, view-model store, context-available
 * listeners, back handlers); SavedStateProviderLambda, ContextListener, LocaleManager and
 * LocaleUtils are AppCompat's per-app language (AppCompatDelegate, LocaleListCompat); ViewModelLazy
 * is `by viewModels()`; EdgeToEdgeApi(31) is core-splashscreen's SplashScreen.Impl(31);
 * SystemBarStyle, the EdgeImpl tiers, EdgeToEdgeRunner and EdgeMarkerView are enableEdgeToEdge;
 * the *Owners objects are the ViewTree*Owner look-ups; the rest are small Kotlin/AndroidX helpers.
 */
@file:Suppress("DEPRECATION")

package unnamed

import android.app.Activity
import android.app.Application
import android.app.PictureInPictureParams
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.alnedex.eflixtv.R
import java.util.Locale

fun interface SavedStateProvider { fun saveState(): Bundle }
fun interface OnContextAvailableListener { fun onContextAvailable(context: Context) }

/** The providers by key, and the restored bundles until they are consumed. */
class SavedStateRegistry {
    private val providers = LinkedHashMap<String, SavedStateProvider>()
    internal var restored: Bundle? = null

    fun registerSavedStateProvider(key: String, provider: SavedStateProvider) =
        require(providers.putIfAbsent(key, provider) == null) { "SavedStateProvider with the given key is already registered" }

    fun consumeRestoredStateForKey(key: String): Bundle? = restored?.run { getBundle(key).also { remove(key) } }

    /** Unconsumed restored state is kept, with the providers' current state laid over it. */
    internal fun saveState() = Bundle().apply {
        restored?.let(::putAll)
        providers.forEach { (key, provider) -> putBundle(key, provider.saveState()) }
    }
}

/** SavedStateRegistryController: moves the registry's state in and out of the activity's bundle. */
class SavedStateController {
    @JvmField val registry = SavedStateRegistry()
    fun performRestore(savedState: Bundle?) { registry.restored = savedState?.getBundle(BaseActivity.SAVED_STATE_KEY) }
    fun performSave(outState: Bundle) = outState.putBundle(BaseActivity.SAVED_STATE_KEY, registry.saveState())
}

/** An OnBackPressedCallback: the newest enabled one takes the back press. */
class BackHandlerEntry(var enabled: Boolean, var onBack: () -> Unit)

open class BaseActivity : Activity(), LifecycleOwner {
    @JvmField val savedStateController = SavedStateController()
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val contextListeners = ArrayList<OnContextAvailableListener>()
    private val backHandlers = ArrayList<BackHandlerEntry>()
    private var store: ViewModelStore? = null
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    /** The store handed over by the activity this one replaces, else a new one. */
    val viewModelStore: ViewModelStore
        get() = store ?: (lastNonConfigurationInstance as ViewModelStore? ?: ViewModelStore()).also { store = it }
    val defaultViewModelProviderFactory = ViewModelFactory()
    val defaultViewModelCreationExtras: Map<String, Any> get() = mapOf(APPLICATION_KEY to application)

    fun addOnContextAvailableListener(listener: OnContextAvailableListener) { contextListeners += listener }
    fun addBackHandler(handler: BackHandlerEntry) { backHandlers += handler }
    fun removeBackHandler(handler: BackHandlerEntry) { backHandlers -= handler }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        LocaleManager.attach(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        savedStateController.performRestore(savedInstanceState)
        contextListeners.forEach { it.onContextAvailable(this) }
        super.onCreate(savedInstanceState)
        viewModelStore // takes over the retained store before onResume drops it
        live += this
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        ProcessLifecycleOwner.get().activityStarted()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        ProcessLifecycleOwner.get().activityStopped()
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        live -= this
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        savedStateController.performSave(outState)
    }

    override fun onRetainNonConfigurationInstance(): Any? = store

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        backHandlers.lastOrNull { it.enabled }?.onBack?.invoke() ?: super.onBackPressed()
    }

    companion object {
        const val SAVED_STATE_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key"
        const val APPLICATION_KEY = "androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY"
        /** The created, not yet destroyed activities. */
        @JvmField val live = ArrayList<BaseActivity>()
    }
}

/** AppCompat's "androidx:appcompat" provider: the per-app language tags under "locales". */
class SavedStateProviderLambda(activity: BaseActivity) : SavedStateProvider {
    override fun saveState() = Bundle().apply { putString("locales", LocaleManager.getApplicationLocales().toLanguageTags()) }
}

/** AppCompat's delegate set-up: applies the per-app language, a restored one first. */
class ContextListener(private val activity: BaseActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) {
        val restored = activity.savedStateController.registry.consumeRestoredStateForKey("androidx:appcompat")
        LocaleManager.attach(activity, restored?.getString("locales"))
    }
}

class KClass(@JvmField val jClass: Class<*>)
object Reflection { @JvmStatic fun getKotlinClass(c: Class<*>) = KClass(c) }

class ViewModelStore {
    private val models = LinkedHashMap<String, AndroidViewModel>()
    operator fun get(key: String) = models[key]
    fun put(key: String, model: AndroidViewModel) { models.put(key, model)?.clear() }
    fun clear() {
        models.values.forEach(AndroidViewModel::clear)
        models.clear()
    }
}

/** AndroidViewModelFactory: calls the class's (Application) constructor. */
class ViewModelFactory {
    fun create(modelClass: Class<*>, extras: Map<String, Any>): AndroidViewModel =
        modelClass.getConstructor(Application::class.java).newInstance(extras.getValue(BaseActivity.APPLICATION_KEY)) as AndroidViewModel
}

/** `by viewModels()`: the store's model of the class, made by the factory on first use. */
class ViewModelLazy {
    @JvmField var viewModelClass: KClass? = null
    @JvmField var storeProducer: Function0<*>? = null
    @JvmField var factoryProducer: Function0<*>? = null
    @JvmField var extrasProducer: Function0<*>? = null
    private var cached: AndroidViewModel? = null

    @Suppress("UNCHECKED_CAST")
    fun getValue(): Any = cached ?: run {
        val store = storeProducer!!() as ViewModelStore
        val modelClass = viewModelClass!!.jClass
        store[modelClass.name] ?: (factoryProducer!!() as ViewModelFactory)
            .create(modelClass, extrasProducer!!() as Map<String, Any>).also { store.put(modelClass.name, it) }
    }.also { cached = it }
}

class LocaleListWrapper(@JvmField val locales: LocaleList)

/** LocaleListCompat. */
class LocaleUtils private constructor(@JvmField val impl: LocaleListWrapper) {
    fun isEmpty() = impl.locales.isEmpty
    fun toLanguageTags(): String = impl.locales.toLanguageTags()

    companion object {
        @JvmStatic fun forLanguageTags(tags: String) = LocaleUtils(LocaleListWrapper(LocaleList.forLanguageTags(tags)))
    }
}

/** AppCompatDelegate's application locales, kept in the app's preferences. */
object LocaleManager {
    private var app: Context? = null
    private var current = LocaleUtils.forLanguageTags("")

    @JvmStatic fun getApplicationLocales() = current

    @JvmStatic fun setApplicationLocales(locales: LocaleUtils) {
        current = locales
        app?.let {
            prefs(it).edit().putString("app_locales", locales.toLanguageTags()).apply()
            applyTo(it)
        }
        BaseActivity.live.forEach(::applyTo)
        StateObservers.changed(LocaleManager)
    }

    /** Reads the stored choice (restoredTags wins when given) and applies it to context. */
    fun attach(context: Context, restoredTags: String? = null) {
        app = context.applicationContext
        current = LocaleUtils.forLanguageTags(restoredTags ?: prefs(context).getString("app_locales", "")!!)
        applyTo(context)
    }

    private fun prefs(context: Context) = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    private fun applyTo(context: Context) {
        val locales = current.impl.locales
        if (locales.isEmpty) return
        val resources = context.resources
        resources.updateConfiguration(Configuration(resources.configuration).apply { setLocales(locales) }, resources.displayMetrics)
        Locale.setDefault(locales[0])
    }
}

/** SplashScreen.Impl: install() switches to the theme to use after the splash, the app's. */
open class EdgeToEdgeApi(protected val activity: Activity) {
    open fun apply() {
        val theme = activity.applicationInfo.theme
        if (theme != 0) activity.setTheme(theme)
    }
}

/** SplashScreen.Impl31: also removes the system splash at once when it exits. */
class EdgeToEdgeApi31(activity: Activity) : EdgeToEdgeApi(activity) {
    override fun apply() {
        super.apply()
        activity.splashScreen.setOnExitAnimationListener { it.remove() }
    }
}

/** SystemBarStyle.auto: a light and a dark scrim, picked by detectDarkMode. */
class SystemBarStyle(private val lightScrim: Int, private val darkScrim: Int, private val darkModeDetector: (Resources) -> Boolean) {
    fun getScrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim
    fun detectDarkMode(resources: Resources) = darkModeDetector(resources)
}

interface EdgeToEdgeImpl {
    fun setUp(
        statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle, window: Window, view: View,
        statusBarIsDark: Boolean, navigationBarIsDark: Boolean
    )
    fun apply(window: Window)
}

/**
 * enableEdgeToEdge's per-API set-up, EdgeToEdgeApi23 to Api35 by the tier given: the decor lays out
 * behind the bars, which take the styles' scrims (the navigation bar its dark one before API 26; no
 * colours on API 35, where bars are transparent) and light or dark icons to match (by the insets
 * controller from API 30); from API 29 the system adds no contrast scrim, from API 28 content goes
 * into short-edge cutouts and from API 30 into all of them.
 */
open class EdgeImplBase protected constructor(private val api: Int) : EdgeToEdgeImpl {
    constructor() : this(23)

    override fun setUp(
        statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle, window: Window, view: View,
        statusBarIsDark: Boolean, navigationBarIsDark: Boolean
    ) {
        val lightNavigationBar = api >= 26 && !navigationBarIsDark
        if (api < 35) {
            window.statusBarColor = statusBarStyle.getScrim(statusBarIsDark)
            window.navigationBarColor = navigationBarStyle.getScrim(!lightNavigationBar)
        }
        if (api >= 29) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        if (api >= 30) {
            window.setDecorFitsSystemWindows(false)
            val appearance = (if (statusBarIsDark) 0 else APPEARANCE_LIGHT_STATUS_BARS) or
                (if (lightNavigationBar) APPEARANCE_LIGHT_NAVIGATION_BARS else 0)
            window.insetsController?.setSystemBarsAppearance(appearance, APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS)
        } else {
            val lightBars = (if (statusBarIsDark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) or
                (if (lightNavigationBar) View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0)
            val kept = view.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
            view.systemUiVisibility = kept or lightBars or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    override fun apply(window: Window) {
        if (api < 28) return
        window.attributes.layoutInDisplayCutoutMode =
            if (api >= 30) LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS else LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

class EdgeImpl26 : EdgeImplBase(26)
class EdgeImpl28 : EdgeImplBase(28)
class EdgeImpl29 : EdgeImplBase(29)
class EdgeImpl30 : EdgeImplBase(30)
class EdgeImpl35 : EdgeImplBase(35)

/** enableEdgeToEdge's set-up call, with dark mode read from the view's resources. */
class EdgeToEdgeRunner(
    private val impl: EdgeToEdgeImpl,
    private val statusBarStyle: SystemBarStyle,
    private val navigationBarStyle: SystemBarStyle,
    private val activity: Activity,
    private val view: View
) : Runnable {
    override fun run() {
        val res = view.resources
        impl.setUp(
            statusBarStyle, navigationBarStyle, activity.window, view,
            statusBarStyle.detectDarkMode(res), navigationBarStyle.detectDarkMode(res)
        )
    }
}

/** The hidden marker view that sets the bars up again when the configuration (dark mode) changes. */
class EdgeMarkerView(private val runner: Runnable, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runner.run()
    }
}

/** The tag under key of the view or of its nearest ancestor that has one. */
private fun View.findTag(key: Int): Any? = generateSequence(this) { it.parent as? View }.firstNotNullOfOrNull { it.getTag(key) }

object LifecycleOwners { @JvmStatic fun get(view: View) = view.findTag(R.id.view_tree_lifecycle_owner) }
object ViewModelStoreOwners { @JvmStatic fun get(view: View) = view.findTag(R.id.view_tree_view_model_store_owner) }
object SavedStateRegistryOwners { @JvmStatic fun get(view: View) = view.findTag(R.id.view_tree_saved_state_registry_owner) }

object PipCompat {
    @JvmStatic fun setParams(activity: Activity, params: PictureInPictureParams) = activity.enterPictureInPictureMode(params)
}

object Discard { @JvmStatic fun consume(value: Any?) = Unit }
object Diagnostics { @JvmStatic fun noWhenBranchMatched(): Nothing = throw NoWhenBranchMatchedException() }

object LayoutDefaults {
    @JvmField val PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
