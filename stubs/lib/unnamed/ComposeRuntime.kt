/*
 * Stand-in for the Compose runtime and UI, kept plain: the Composer keeps remembered slots per
 * group (a group is a start...Group key under its parent) and positionally inside it; a group not
 * visited in a pass leaves the composition, and the RememberObserver values in its slots (effects,
 * scopes) are forgotten. Nodes are Android views: each pass the emitted views become the children
 * of their node, in order. ComposeHostView (ComposeView) composes its content on the main thread,
 * and any state change schedules one recomposition, which calls the root restart scope's block.
 * Effects launch their suspend block on the main dispatcher when a key changes and are cancelled
 * when it changes again or their group leaves; rememberSaveable values survive the activity being
 * recreated through its saved state. The key-event box and type, a focus requester (FontProvider)
 * and an int state (VolumeStep) are the Compose UI pieces the TV screen's key handler uses.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Kotlin's Function0 as the screens' callbacks; run() invokes it. */
interface Callback : () -> Any?, Runnable {
    override fun run() {
        invoke()
    }
}

/** kotlin.reflect.KFunction: a bound method reference. */
interface Lambda

/** A remembered value that is told when it leaves the composition. */
interface RememberObserver {
    fun onForgotten()
}

class EmptyMarker
object ComposerDefaults {
    @JvmField val EMPTY = EmptyMarker()
}

class RecomposeScope {
    @JvmField var block: ((Composer, Int) -> Any?)? = null
    internal var parent: Any? = null
}

interface LocalsMap
interface LayoutPolicy
interface MaterializedModifier {
    fun applyTo(view: View)
}
interface LayoutModifier : MaterializedModifier

class CompositionLocal<T>(val current: (Composer) -> T)

class Composer(@JvmField val context: Context, private val savedState: Bundle?) {
    private class Group(val key: Int, val hash: Long) {
        val slots = ArrayList<Any?>()
        var children = ArrayList<Group>()
        var visited = ArrayList<Group>()
        var cursor = 0
        var isNew = true
        var scope: RecomposeScope? = null

        fun forget() {
            slots.forEach { (it as? RememberObserver)?.onForgotten() }
            children.forEach(Group::forget)
        }
    }

    private class Node(val view: ViewGroup) {
        val children = ArrayList<View>()
    }

    @JvmField var inserting = false
    @JvmField var compoundKeyHash = 0L
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val saveables = LinkedHashMap<String, MutableValue<*>>()
    private val root = Group(0, 0)
    private val groups = ArrayList<Group>()
    private val nodes = ArrayList<Node>()
    private var rootScope: RecomposeScope? = null

    /** One pass over the content, or over the root restart scope once there is one. */
    fun compose(host: ViewGroup, content: (Composer, Int) -> Any?) {
        val restart = rootScope
        val start = (restart?.parent ?: root) as Group
        start.visited = ArrayList()
        groups += start
        nodes += Node(host)
        restart?.block?.invoke(this, 1) ?: content(this, 0)
        if (restart == null) finish(start)
        groups.clear()
        sync(nodes.removeAt(0))
    }

    fun dispose() {
        root.forget()
        scope.cancel()
    }

    fun startRestartGroup(key: Int) = startGroup(key)
    fun startReplaceableGroup(key: Int) = startGroup(key)

    fun startGroup(key: Int) {
        val parent = groups.last()
        val group = parent.children.firstOrNull { it.key == key && it !in parent.visited }
            ?: Group(key, parent.hash * 31 + key)
        parent.visited += group
        group.cursor = 0
        group.visited = ArrayList()
        groups += group
        inserting = group.isNew
        compoundKeyHash = group.hash
    }

    fun end(isNode: Boolean) {
        if (isNode) sync(nodes.removeAt(nodes.lastIndex))
        val group = groups.removeAt(groups.lastIndex)
        finish(group)
        val parent = groups.last()
        inserting = parent.isNew
        compoundKeyHash = parent.hash
    }

    private fun finish(group: Group) {
        group.children.filter { it !in group.visited }.forEach { it.forget() }
        group.children = group.visited
        group.isNew = false
    }

    fun endRestartGroup(): RecomposeScope {
        val group = groups.last()
        val scope = group.scope ?: RecomposeScope().also { group.scope = it }
        scope.parent = groups[groups.lastIndex - 1]
        if (rootScope == null) rootScope = scope
        end(false)
        return scope
    }

    fun skipToGroupEnd() {
        val group = groups.last()
        group.cursor = group.slots.size
        group.visited = ArrayList(group.children)
    }

    fun shouldExecute(parametersChanged: Int, changed: Boolean) = true

    fun nextSlot(): Any? {
        val group = groups.last()
        return if (group.cursor < group.slots.size) group.slots[group.cursor++] else ComposerDefaults.EMPTY.also { group.cursor++ }
    }

    fun updateValue(value: Any?) {
        val group = groups.last()
        val index = group.cursor - 1
        while (group.slots.size <= index) group.slots += ComposerDefaults.EMPTY
        val old = group.slots.set(index, value)
        if (old !== value) (old as? RememberObserver)?.onForgotten()
    }

    /** The key under which a saveable value remembered at the next slot is kept. */
    fun nextSaveKey() = "$compoundKeyHash:${groups.last().cursor}"

    fun restoredValue(key: String): Any? = savedState?.let { @Suppress("DEPRECATION") it.get(key) }

    fun changedInstance(value: Any?) = nextSlot().let { if (it !== value) true.also { updateValue(value) } else false }
    fun changedState(value: Any?) = nextSlot().let { if (it != value) true.also { updateValue(value) } else false }
    fun changedBoolean(value: Boolean) = changedState(value)

    fun <T> remember(calculation: () -> T): T {
        val slot = nextSlot()
        @Suppress("UNCHECKED_CAST")
        return if (slot === ComposerDefaults.EMPTY) calculation().also { updateValue(it) } else slot as T
    }

    /** Launches start() when the keys change, cancelling the job started for the earlier keys. */
    fun effect(keys: List<Any?>, start: CoroutineScope.() -> Job) {
        val slot = nextSlot()
        if ((slot as? Effect)?.keys != keys) updateValue(Effect(keys, scope.start()))
    }

    private class Effect(val keys: List<Any?>, val job: Job) : RememberObserver {
        override fun onForgotten() = job.cancel()
    }

    @Suppress("UNCHECKED_CAST")
    fun consume(local: Any?): Any? = (local as CompositionLocal<Any?>).current(this)

    fun currentLocalsMap(): LocalsMap = object : LocalsMap {}

    fun startReusableNode() = startGroup(NODE_KEY)

    fun createNode(factory: (Context) -> View) {
        nextSlot()
        updateValue(factory(context))
        useCurrentNode()
    }

    fun useNode() {
        nextSlot()
        useCurrentNode()
    }

    private fun useCurrentNode() {
        val group = groups.last()
        nodes += Node(group.slots[group.cursor - 1] as ViewGroup)
    }

    val currentNode: View get() = nodes.last().view

    /** Puts the node being built into its parent node. */
    fun attachNode() {
        nodes[nodes.lastIndex - 1].children += nodes.last().view
    }

    fun emit(view: View) {
        nodes.last().children += view
    }

    /** Emits container and composes block inside it. */
    fun inside(container: ViewGroup, block: () -> Unit) {
        emit(container)
        nodes += Node(container)
        block()
        sync(nodes.removeAt(nodes.lastIndex))
    }

    /** Makes the emitted views the node's children, in order, moving only what changed. */
    private fun sync(node: Node) {
        val parent = node.view
        val emitted = node.children.toSet()
        for (index in parent.childCount - 1 downTo 0) if (parent.getChildAt(index) !in emitted) parent.removeViewAt(index)
        node.children.forEachIndexed { index, child ->
            if (parent.getChildAt(index) !== child) {
                (child.parent as? ViewGroup)?.removeView(child)
                parent.addView(child, index)
            }
        }
    }

    companion object {
        const val NODE_KEY = 125
    }
}

/** A composable lambda: its group key around its block. */
class ComposableLambda(val key: Int, val tracked: Boolean, val block: (Composer, Int) -> Any?) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? {
        composer.startReplaceableGroup(key)
        block(composer, changed)
        composer.end(false)
        return Unit
    }
}

/** ComposeView: composes its content while attached and recomposes after state changes. */
class ComposeHostView(context: Context) : FrameLayout(context) {
    private var composer: Composer? = null
    private var content: ComposableLambda? = null
    private var registered = false
    @Volatile private var scheduled = false
    private val observer: (Any) -> Unit = { if (!scheduled) { scheduled = true; post { scheduled = false; compose() } } }

    /** This host's composition has no parent composition. */
    fun setParentCompositionContext(parent: Any?) {}

    fun setContent(content: ComposableLambda) {
        this.content = content
        if (isAttachedToWindow) compose()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val registry = (SavedStateRegistryOwners.get(this) as? BaseActivity)?.savedStateController?.registry
        composer = Composer(context, registry?.consumeRestoredStateForKey(SAVED_STATE_KEY))
        if (registry != null && !registered) {
            registered = true
            registry.registerSavedStateProvider(SAVED_STATE_KEY) {
                Bundle().apply { composer?.saveables?.forEach { (key, state) -> putSerializable(key, state.value as Serializable?) } }
            }
        }
        StateObservers.add(observer)
        compose()
    }

    override fun onDetachedFromWindow() {
        StateObservers.remove(observer)
        composer?.dispose()
        composer = null
        super.onDetachedFromWindow()
    }

    /** Like a composition's root, the host takes all the room it may have. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = super.onMeasure(
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
    )

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        observer(this)
    }

    /** After a pass, a window without touch (a TV's) keeps the focus inside the composition. */
    private fun compose() {
        val content = content ?: return
        composer?.compose(this, content)
        if (!isInTouchMode && findFocus() == null) requestFocus()
    }

    companion object {
        const val SAVED_STATE_KEY = "androidx.compose.runtime.saveable"
    }
}

/** A scope tied to the composition, cancelled when it leaves (rememberCoroutineScope). */
interface CompositionScope : CoroutineScope

object ComposeEffects {
    @JvmStatic fun createCompositionScope(composer: Composer): CompositionScope = object : CompositionScope, RememberObserver {
        override val coroutineContext = composer.scope.coroutineContext + Job(composer.scope.coroutineContext[Job])
        override fun onForgotten() = cancel()
    }

    @JvmStatic fun runEffect(block: SuspendFunction2, composer: Composer, key: Any?) = observeEffect(key, null, block, composer)

    @JvmStatic fun observeEffect(key1: Any?, key2: Any?, block: SuspendFunction2, composer: Composer) =
        composer.effect(listOf(key1, key2)) { LaunchHelpers.launch(this, null, block, 3) }
}

object StateUtils {
    @JvmStatic fun <T> mutableStateOf(value: T) = ObservableState(value)

    @JvmStatic fun <T> rememberUpdatedState(value: T, composer: Composer): MutableValue<T> =
        composer.remember { ObservableState(value) }.also { it.value = value }
}

object SaveableUtils {
    /** The remembered state, restored from the saved state when the activity was recreated. */
    @JvmStatic fun rememberSaveable(inputs: Array<Any?>, init: Callback, composer: Composer): Any? {
        val key = composer.nextSaveKey()
        return composer.remember {
            val restored = composer.restoredValue(key)
            (if (restored != null) ObservableState(restored) else init()).also { composer.saveables[key] = it as MutableValue<*> }
        }
    }
}

object FlowCollectors {
    @JvmStatic fun <T> collectAsState(flow: StateFlow<T>, composer: Composer): MutableValue<T> {
        val state = composer.remember { ObservableState(flow.value) }
        composer.effect(listOf(flow)) { launch { flow.collect { state.value = it } } }
        return state
    }
}

object ConfigurationLocals {
    @JvmField val LOCAL_CONFIGURATION = CompositionLocal<Configuration> { it.context.resources.configuration }
}

object ResourceUtils {
    @JvmStatic fun getString(id: Int, composer: Composer): String = composer.context.getString(id)
}

/** A Box's alignment, as the gravity of its children. */
class BoxPolicy(val gravity: Int) : LayoutPolicy

object BoxLayouts {
    @JvmStatic fun measurePolicy(alignment: Int, propagateMinConstraints: Boolean): LayoutPolicy = BoxPolicy(alignment)
}

object SizeModifiers {
    @JvmField val fillMaxSize: LayoutModifier = object : LayoutModifier {
        override fun applyTo(view: View) {
            view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}

/** ComposeUiNode's setters, as far as an Android view has something to set. */
object ComposeNodeProps {
    @JvmField val topStart = Gravity.TOP or Gravity.START
    @JvmField val setMeasurePolicy: (View, Any?) -> Unit = { view, policy -> (view as NodeLayout).gravity = (policy as BoxPolicy).gravity }
    @JvmField val setLocalsMap: (View, Any?) -> Unit = { _, _ -> }
    @JvmField val setKeyHash: (View, Any?) -> Unit = { view, hash -> view.tag = hash }
    @JvmField val setModifier: (View, Any?) -> Unit = { view, modifier -> (modifier as MaterializedModifier).applyTo(view) }
}

/** A layout node: its children are placed with the node's alignment. */
class NodeLayout(context: Context) : FrameLayout(context) {
    var gravity = Gravity.TOP or Gravity.START

    override fun generateDefaultLayoutParams() = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
}

object NodeFactories {
    @JvmField val CREATE: (Context) -> View = ::NodeLayout
}

object NodeUtils {
    @JvmStatic fun set(setter: (View, Any?) -> Unit, composer: Composer, value: Any?) = setter(composer.currentNode, value)

    @JvmStatic fun createNode(composer: Composer) = composer.attachNode()
}

object UiNodeDefaults {
    @JvmField val companion = Any()
}

/** AnimatedVisibility's enter and exit transitions. */
object EnterNone
class FadeOut(val durationMillis: Long)

object ScaffoldDefaults {
    @JvmField val DEFAULT_COLORS = EnterNone
}

object AppScaffold {
    /** AnimatedVisibility: the content shows while visible and fades out with exit when it turns invisible. */
    @JvmStatic fun showPanel(
        visible: Boolean, modifier: Any?, enter: Any?, exit: FadeOut, label: String?,
        content: (Any?, Composer, Int) -> Any?, composer: Composer, changed: Int, defaults: Int
    ) {
        composer.startReplaceableGroup(SHOW_PANEL_KEY)
        val panel = composer.remember { FrameLayout(composer.context) }
        val shown = composer.remember { ObservableState(visible) }
        if (visible) {
            panel.animate().cancel()
            panel.alpha = 1f
            shown.value = true
        } else if (shown.value && panel.alpha == 1f) {
            panel.animate().alpha(0f).setDuration(exit.durationMillis).withEndAction { shown.value = false }
        }
        if (shown.value) composer.inside(panel) { content(null, composer, 0) }
        composer.end(false)
    }

    private const val SHOW_PANEL_KEY = 0x5AFE
}

/** Compose's key event: the Android event it carries. */
class KeyEventWrapper(@JvmField val event: KeyEvent)

/** An R8-merged holder: Kotlin's areEqual and Compose's key-event type (2 key down, 1 key up, 0 unknown). */
object KeyEventUtils {
    @JvmStatic fun equalsSafe(a: Any?, b: Any?) = a == b

    @JvmStatic fun getAction(event: KeyEvent) = when (event.action) {
        KeyEvent.ACTION_DOWN -> 2
        KeyEvent.ACTION_UP -> 1
        else -> 0
    }
}

/** A FocusRequester: refresh moves the focus to its target and fails while it has none. */
class FontProvider {
    var target: View? = null

    companion object {
        @JvmStatic fun refresh(provider: FontProvider) = check(provider.target?.requestFocus() != null) { "FocusRequester is not initialized" }
    }
}

/** A MutableIntState. */
class VolumeStep(initial: Int) {
    private val state = ObservableState(initial)
    fun get() = state.value
    fun set(value: Int) {
        state.value = value
    }
}
