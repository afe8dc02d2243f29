/*
 * The app's screens as plain Android views that each composition pass binds to the state it gets:
 * the phone screen (player, controls, search, categories, channel list, actions) with its
 * full-screen player, the TV screen (player and, driven by the remote's keys through
 * KeyEventHandler, the channel overlay, the info panel, the typed number and the exit question),
 * the account panel, the language picker, the splash, the update dialog, the signed-out notice,
 * the popup and the video surface placeholder. ScreenLayout, ComposeUtils and BitUtils also carry
 * the library calls that share their names.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.alnedex.eflixtv.R
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Converts dp to pixels using the display density and truncates the result; for example, 220 dp at
 * density 2.75 gives 605 px.
 */
private fun Context.px(dp: Int) = (dp * resources.displayMetrics.density).toInt()

/**
 * A white text label, 15 sp unless a size is given, with 8 dp of side padding and 4 dp of top and
 * bottom padding.
 */
private fun Context.label(size: Float = 15f) = TextView(this).apply {
    textSize = size
    setTextColor(Color.WHITE)
    setPadding(px(8), px(4), px(8), px(4))
}

/** A button whose colour tells its states apart: grey, green when selected, blue when focused or pressed. */
private fun Context.button() = Button(this).apply {
    isAllCaps = false
    textSize = 14f
    setTextColor(Color.WHITE)
    // TextView's minHeight and View's minimumHeight are separate limits, so both are cleared to
    // let the padding alone set the height.
    minHeight = 0
    minimumHeight = 0
    setPadding(px(12), px(8), px(12), px(8))
    // StateListDrawable uses the first state set that matches, in the order the sets were added.
    // Pressed therefore wins over focused, and focused over selected; the empty set matches
    // everything and must stay last.
    background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(0xFF42A5F5.toInt()))
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(0xFF1E88E5.toInt()))
        addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(0xFF2E7D32.toInt()))
        addState(intArrayOf(), ColorDrawable(0xFF37474F.toInt()))
    }
}

/**
 * Returns the button itself. Each call replaces the click listener, so the action from the latest
 * pass is the one that runs.
 */
private fun Button.bind(text: CharSequence, selected: Boolean = false, action: () -> Unit) = apply {
    this.text = text
    isSelected = selected
    setOnClickListener { action() }
}

private fun Context.column(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    views.forEach(::addView)
}

/**
 * The children sit inside a HorizontalScrollView, so a row wider than the screen scrolls instead
 * of being cut off.
 */
private fun Context.row(vararg views: View) = HorizontalScrollView(this).apply {
    addView(LinearLayout(this@row).apply { views.forEach(::addView) })
}

private fun Context.field(password: Boolean = false) = EditText(this).apply {
    setSingleLine()
    setTextColor(Color.WHITE)
    setHintTextColor(Color.LTGRAY)
    if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
}

/** Runs onChange with the text the user types, not with the text that bind sets; the hint follows the language. */
private fun EditText.bindText(hint: Int, text: String, onChange: (String) -> Unit) {
    setHint(hint)
    (tag as? TextWatcher)?.let(::removeTextChangedListener)
    // The text is left alone while the field has focus, so state that lags behind the user's
    // typing does not overwrite it. Equal text is skipped as well.
    if (this.text.toString() != text && !hasFocus()) setText(text)
    tag = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChange(s.toString())
    }.also(::addTextChangedListener)
}

/**
 * The dimmed full-size frame is clickable, so touches outside the box do not reach the views
 * below. The box is centred with 24 dp margins.
 */
private fun Context.dialogFrame(vararg views: View) = FrameLayout(this).apply {
    setBackgroundColor(0xB3000000.toInt())
    isClickable = true
    addView(column(*views).apply {
        setBackgroundColor(0xFF263238.toInt())
        setPadding(px(16), px(16), px(16), px(16))
    }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply { setMargins(px(24), px(24), px(24), px(24)) })
}

/** What the player or the catalogue is doing, in the user's words. */
private fun Context.statusText(ui: UiState, player: PlayerState): String = when (val status = player.status) {
    // While idle, the status names the suggested server if there is one; otherwise it gives the
    // plain idle text.
    IdleStatus -> ui.suggestedServer?.let { getString(R.string.status_suggested, it.name) } ?: getString(R.string.status_idle)
    Loading -> getString(R.string.status_loading, player.channel?.name.orEmpty())
    PlayingStatus -> getString(R.string.status_playing, player.channel?.name.orEmpty())
    PausedStatus -> getString(R.string.status_paused)
    Offline -> getString(R.string.status_offline)
    is RetryScheduled -> getString(R.string.status_retry, status.minutes)
    is LockedStatus -> getString(errorText(status.reason))
    is ErrorStatus -> getString(errorText(status.error))
}

/**
 * This when is exhaustive, so any new PlaybackError value needs a branch here.
 */
private fun errorText(error: PlaybackError) = when (error) {
    PlaybackError.Premium -> R.string.locked_premium
    PlaybackError.NotInPackage -> R.string.locked_not_in_package
    PlaybackError.Renew -> R.string.locked_renew
    PlaybackError.SlowDown -> R.string.error_slow_down
    PlaybackError.Unsupported -> R.string.error_unsupported
    PlaybackError.NotFound -> R.string.error_not_found
}

/** The catalogue's load state, or null once it has loaded. */
private fun Context.catalogueText(ui: UiState): String? = when {
    ui.config != null -> null
    // For example, a failed load with retrySeconds 5 shows the failure text, a space, and then the
    // retrying-in text for 5 seconds.
    ui.loadFailed -> getString(R.string.load_failed, ui.errorMessage.orEmpty()) +
        if (ui.retrySeconds > 0) " " + getString(R.string.retrying_in, ui.retrySeconds) else ""
    else -> getString(R.string.loading)
}

/** The video surface placeholder: the channel's name and what the player is doing. */
private class VideoPanel(context: Context) : FrameLayout(context) {
    private val text = context.label(18f).apply { gravity = Gravity.CENTER }

    init {
        setBackgroundColor(Color.BLACK)
        addView(text, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
    }

    fun bind(adapter: ExoPlayerAdapter) {
        // The adapter must be an ExoPlayerImpl, because the cast throws for any other adapter.
        val player = adapter as ExoPlayerImpl
        val state = when {
            // isPlaying is checked first, so a playing player shows as playing whatever its
            // playbackState is.
            player.isPlaying() -> R.string.video_playing
            player.playbackState == 2 -> R.string.video_buffering
            player.playbackState == 3 -> R.string.video_paused
            else -> R.string.video_stopped
        }
        val title = player.currentMediaItem?.metadata?.title
        text.text = if (title.isNullOrEmpty()) context.getString(state) else "$title\n${context.getString(state)}"
    }
}

/** The channels as buttons with their numbers, the current one selected. */
private class ChannelList(context: Context) : LinearLayout(context) {
    /**
     * Buttons are rebuilt only when the filtered list differs from the one last shown, by data
     * class equality. Passes with the same list keep the same buttons and the focus on them.
     */
    private var shown = emptyList<Channel>()
    var current: Button? = null

    init {
        orientation = VERTICAL
    }

    fun bind(ui: UiState, playing: Channel?, select: (Channel) -> Unit) {
        val channels = ui.filteredServers()
        if (channels != shown) {
            removeAllViews()
            channels.forEach { addView(context.button().apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL }, LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
            shown = channels
        }
        // current is cleared on every pass and then points at the playing channel's button, or
        // stays null. tvScreen uses it as the focus target.
        current = null
        channels.forEachIndexed { index, channel ->
            val name = "${ui.number(channel)}  ${channel.name}"
            val button = getChildAt(index) as Button
            // A locked channel's label is wrapped in the premium string, and the playing channel's
            // button is shown as selected.
            button.bind(if (ui.isLocked(channel)) context.getString(R.string.premium, name) else name, channel.id == playing?.id) { select(channel) }
            if (channel.id == playing?.id) current = button
        }
    }
}

/** The category buttons: All, then the catalogue's categories. */
private class CategoryRow(context: Context) : LinearLayout(context) {
    fun bind(ui: UiState, setCategory: KeyEventProcessor) {
        // For example, statusNames ["News", "Sports"] gives three buttons: All, News and Sports.
        val filters = listOf(AllStatuses) + ui.config?.statusNames.orEmpty().map(::SelectedStatus)
        // The row adds or removes buttons at the end until there is exactly one button per filter,
        // and reuses the rest.
        while (childCount < filters.size) addView(context.button())
        while (childCount > filters.size) removeViewAt(childCount - 1)
        filters.forEachIndexed { index, filter ->
            val text = (filter as? SelectedStatus)?.name ?: context.getString(R.string.all_categories)
            (getChildAt(index) as Button).bind(text, filter == ui.status) { setCategory.process(filter) }
        }
    }
}

/** The channel actions, then the screen's own, then exit. */
private class ActionRow(context: Context) : LinearLayout(context) {
    fun bind(actions: ChannelActions, exit: Callback, vararg own: Pair<Int, Callback>) {
        val items = listOf(R.string.account to actions.account, R.string.language to actions.language, R.string.reload to actions.reload,
            R.string.refresh to actions.refresh) + own + (R.string.exit to exit)
        // Missing buttons are added, and the first items.size buttons are bound each pass in the
        // order of items.
        while (childCount < items.size) addView(context.button())
        items.forEachIndexed { index, (label, action) -> (getChildAt(index) as Button).bind(context.getString(label)) { action.invoke() } }
    }
}

private class PhoneScreen(context: Context) : LinearLayout(context) {
    private val video = VideoPanel(context)
    private val previous = context.button()
    private val pause = context.button()
    private val next = context.button()
    private val quality = context.button()
    private val fullScreen = context.button()
    private val pip = context.button()
    private val menu = context.button()
    private val background = CheckBox(context).apply { setTextColor(Color.WHITE) }
    private val status = context.label()
    private val retry = context.button()
    private val search = context.field()
    private val categories = CategoryRow(context)
    private val channels = ChannelList(context)
    private val actions = ActionRow(context)
    /**
     * Everything below the video goes into one column so that full screen can hide it with a
     * single visibility change.
     */
    private val controls = context.column(context.row(previous, pause, next, quality, fullScreen, pip, menu), background, status, retry, search, context.row(categories))

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF121212.toInt())
        addView(video)
        // With height 0 and weight 1, the channel list takes the height that is left in the column
        // and scrolls inside it.
        controls.addView(ScrollView(context).apply { addView(channels) }, LayoutParams(MATCH_PARENT, 0, 1f))
        controls.addView(context.row(actions))
        addView(controls, LayoutParams(MATCH_PARENT, 0, 1f))
    }

    fun bind(ui: UiState, player: PlayerState, adapter: ExoPlayerAdapter, isFullScreen: Boolean, slots: ContentSlots) {
        video.bind(adapter)
        // In full screen the video fills the screen; otherwise it is 220 dp high.
        video.layoutParams = LayoutParams(MATCH_PARENT, if (isFullScreen) MATCH_PARENT else context.px(220))
        // A tap on the video leaves full screen when in full screen; otherwise it closes the menu.
        video.setOnClickListener { if (isFullScreen) slots.toggleFullScreen.invoke() else slots.closeMenu.invoke() }
        controls.visibility = if (isFullScreen) GONE else VISIBLE
        previous.bind(context.getString(R.string.previous)) { slots.previous.invoke() }
        pause.bind(context.getString(if (player.status == PlayingStatus) R.string.pause else R.string.play)) { slots.togglePause.invoke() }
        next.bind(context.getString(R.string.next)) { slots.next.invoke() }
        // A null quality means automatic, and an index outside tracks is also shown as automatic.
        val label = player.quality?.let { player.tracks.getOrNull(it)?.label } ?: context.getString(R.string.quality_auto)
        quality.bind(context.getString(R.string.quality, label)) {
            // Each press moves to the next quality and ends back at automatic. With 3 tracks, null
            // becomes 0, then 1, then 2, and 2 + 1 = 3 is not below 3, so it becomes null.
            slots.setQuality.process(((player.quality ?: -1) + 1).takeIf { it < player.tracks.size })
        }
        fullScreen.bind(context.getString(R.string.full_screen)) { slots.toggleFullScreen.invoke() }
        // The picture-in-picture button is shown only when the enterPip slot is present.
        pip.visibility = if (slots.enterPip == null) GONE else VISIBLE
        pip.bind(context.getString(R.string.pip)) { slots.enterPip?.invoke() }
        menu.bind(context.getString(R.string.menu)) { slots.openMenu.invoke() }
        background.text = context.getString(R.string.keep_alive)
        // The listener is removed before isChecked is set, so updating the box from state does not
        // call setKeepAlive again.
        background.setOnCheckedChangeListener(null)
        background.isChecked = ui.session.keepAlive
        background.setOnCheckedChangeListener { _, on -> slots.setKeepAlive.process(on) }
        // The catalogue text takes priority. Otherwise the player status is shown, with the
        // signed-out text in front when the landing shows without a subscription.
        status.text = context.catalogueText(ui) ?: (if (ui.showLanding && ui.subscription == null) context.getString(R.string.signed_out) + " " else "") +
            context.statusText(ui, player)
        retry.visibility = if (ui.loadFailed) VISIBLE else GONE
        retry.bind(context.getString(R.string.retry)) { slots.retry.invoke() }
        search.bindText(R.string.search, ui.notice.orEmpty()) { slots.setSearch.process(it) }
        categories.bind(ui, slots.setCategory)
        channels.bind(ui, player.channel) { slots.select.process(it) }
        actions.bind(slots.actions, slots.exit)
    }
}

/**
 * The TV screen: every key press goes through KeyEventHandler first; what it leaves unconsumed
 * moves the focus or clicks inside the overlay and the exit question.
 */
private class TvScreen(context: Context) : FrameLayout(context) {
    private val video = VideoPanel(context)
    val info = context.label(18f).apply { setBackgroundColor(0xE6263238.toInt()); setPadding(context.px(24), context.px(24), context.px(24), context.px(24)) }
    val number = context.label(40f).apply { setBackgroundColor(0xE6263238.toInt()) }
    val message = context.label(20f).apply { gravity = Gravity.CENTER; setBackgroundColor(0xB3000000.toInt()) }
    private val status = context.label()
    val search = context.field()
    private val categories = CategoryRow(context)
    val channels = ChannelList(context)
    private val actions = ActionRow(context)
    val overlay = context.column(status, context.row(categories), search, ScrollView(context).apply { addView(channels) }, context.row(actions)).apply {
        setBackgroundColor(0xE6121212.toInt())
    }
    private val exitButton = context.button()
    val cancelButton = context.button()
    val exitQuestion = context.dialogFrame(context.label(20f).apply { setText(R.string.exit_question) }, context.column(exitButton, cancelButton))
    /**
     * tvScreen replaces the handler on every pass with one built from that pass's state.
     */
    var keys: KeyEventHandler? = null

    init {
        // The frame itself can hold the focus, so it still gets key events when no child has
        // focus.
        isFocusable = true
        isFocusableInTouchMode = true
        // Views added later are drawn on top, so the exit question, added last, covers everything
        // else.
        addView(video, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(message, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        addView(info, LayoutParams(context.px(320), MATCH_PARENT, Gravity.START))
        addView(number, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        addView(overlay, LayoutParams(context.px(440), MATCH_PARENT, Gravity.END))
        addView(exitQuestion, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Before the first bind, keys is null and every key goes to the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent) = keys?.process(KeyEventWrapper(event)) == true || super.dispatchKeyEvent(event)

    fun bind(ui: UiState, player: PlayerState, adapter: ExoPlayerAdapter, keys: KeyEventContext, shift: ValueHolder<Boolean>, seekMode: ValueHolder<Boolean>) {
        video.bind(adapter)
        // The catalogue state comes first, with a press-OK-to-retry hint when loading failed.
        // Otherwise the player status is shown only when there is no channel or the channel is not
        // playing. A null text hides the message.
        val text = context.catalogueText(ui)?.let { if (ui.loadFailed) it + "\n" + context.getString(R.string.press_ok_retry) else it }
            ?: context.statusText(ui, player).takeIf { player.channel == null || player.status !is PlayingStatus }
        message.text = text
        message.visibility = if (text == null) GONE else VISIBLE
        status.text = context.statusText(ui, player)
        search.bindText(R.string.search, ui.notice.orEmpty()) { keys.setSearch.process(it) }
        categories.bind(ui, keys.setCategory)
        // Choosing a channel also sets seekMode to false, which hides the overlay.
        channels.bind(ui, player.channel) {
            keys.sessionHolder.process(it)
            seekMode.value = false
        }
        // On TV the actions row holds the channel actions, then the menu and network settings
        // buttons, then exit.
        actions.bind(keys.actions, keys.exit, R.string.menu to keys.openMenu, R.string.network_settings to keys.networkSettings)
        exitButton.bind(context.getString(R.string.exit)) { keys.exit.invoke() }
        // Cancel sets shift to false, which tvScreen turns into hiding the exit question.
        cancelButton.bind(context.getString(R.string.cancel)) { shift.value = false }
    }
}

object ScreenLayout {
    @JvmStatic fun materializeModifier(composer: Composer, modifier: LayoutModifier): MaterializedModifier = modifier

    @JvmStatic fun tvScreen(ui: UiState, player: PlayerState, adapter: ExoPlayerAdapter, keys: KeyEventContext, composer: Composer, changed: Int) {
        composer.startReplaceableGroup(TV_SCREEN_KEY)
        // The view and the remembered holders last across passes, while the key handler is built
        // again from them on every pass.
        val screen = composer.remember { TvScreen(composer.context) }
        val shift = composer.remember { ObservableState(false) }
        val alt = composer.remember { ObservableState(false) }
        val inputLocked = composer.remember { ObservableState(false) }
        val typed = composer.remember { ObservableState("") }
        val seekMode = composer.remember { ObservableState(false) }
        val focus = composer.remember { FontProvider() }
        val panel = composer.remember { ObservableState(false) }
        val volume = composer.remember { VolumeStep(0) }
        screen.keys = KeyEventHandler(keys, ui, player, shift, alt, inputLocked, typed, seekMode, focus, panel, volume)
        // inputLocked follows the search field's focus.
        screen.search.setOnFocusChangeListener { _, focused -> inputLocked.value = focused }
        screen.bind(ui, player, adapter, keys, shift, seekMode)
        // The focus target is the playing channel's button, or the first button if no channel is
        // playing; it is null when the list is empty.
        focus.target = screen.channels.current ?: screen.channels.getChildAt(0)

        screen.overlay.visibility = if (seekMode.value) View.VISIBLE else View.GONE
        // Showing the overlay moves the focus to the target. Hiding it gives the focus back to the
        // screen, so keys go through dispatchKeyEvent again.
        composer.effect(listOf(seekMode.value)) { launch { if (seekMode.value) runCatching { FontProvider.refresh(focus) } else screen.requestFocus() } }
        screen.exitQuestion.visibility = if (shift.value) View.VISIBLE else View.GONE
        // Showing the exit question closes the menu and puts the focus on Cancel, so a plain OK
        // press dismisses the question rather than exiting.
        composer.effect(listOf(shift.value)) {
            launch {
                if (shift.value) {
                    keys.closeMenu.invoke()
                    screen.cancelButton.requestFocus()
                } else {
                    screen.requestFocus()
                }
            }
        }
        val current = player.channel
        // For example, the panel shows "12  Name", then the category if there is one, then the
        // status, each on its own line.
        screen.info.text = if (current == null) "" else listOfNotNull("${ui.number(current)}  ${current.name}", current.category, screen.context.statusText(ui, player)).joinToString("\n")
        screen.info.visibility = if (panel.value && current != null) View.VISIBLE else View.GONE
        // Each new volume value launches a wait of INFO_PANEL_MILLIS, after which the info panel
        // is hidden.
        composer.effect(listOf(volume.get())) { launch { delay(INFO_PANEL_MILLIS); panel.value = false } }
        screen.number.text = screen.context.getString(R.string.channel_number, typed.value)
        screen.number.visibility = if (typed.value.isEmpty()) View.GONE else View.VISIBLE
        // Each new typed value launches a wait of NUMBER_PAUSE_MILLIS, then jumps to that number
        // and clears it. For example, "12" leads to jumpToNumber(12). typed must hold only digits
        // and fit in an Int, because toInt throws otherwise.
        composer.effect(listOf(typed.value)) {
            launch {
                // Clearing typed runs the effect again, and the empty value ends that run here.
                if (typed.value.isEmpty()) return@launch
                delay(NUMBER_PAUSE_MILLIS)
                keys.jumpToNumber.process(typed.value.toInt())
                typed.value = ""
            }
        }
        composer.emit(screen)
        composer.end(false)
    }

    const val INFO_PANEL_MILLIS = 5000L
    const val NUMBER_PAUSE_MILLIS = 1500L
    private const val TV_SCREEN_KEY = 0x7F1
}

object ComposeUtils {
    /** The edge-to-edge tier chosen for this process. */
    @JvmField var edgeImpl: EdgeToEdgeImpl? = null

    /**
     * Only durationMillis is used; easing and mask do not affect the spec.
     */
    @JvmStatic fun tween(durationMillis: Int, easing: Any?, mask: Int) = AnimationSpec(durationMillis)

    /** BackHandler: while in the composition and enabled, a back press runs onBack. */
    @JvmStatic fun backHandler(enabled: Boolean, onBack: Callback, composer: Composer, changed: Int) {
        // The composer's context must be a BaseActivity, or the cast throws.
        val activity = composer.context as BaseActivity
        // The entry is registered once, when it is first remembered, and onForgotten removes it
        // when it leaves the composition.
        val handler = composer.remember {
            object : RememberObserver {
                /**
                 * The entry starts with an empty onBack, which the lines below replace.
                 */
                val entry = BackHandlerEntry(enabled) {}.also(activity::addBackHandler)
                override fun onForgotten() = activity.removeBackHandler(entry)
            }
        }
        // Both enabled and onBack are set again on every pass, so a back press uses the latest
        // values.
        handler.entry.enabled = enabled
        handler.entry.onBack = { onBack.invoke() }
    }

    @JvmStatic fun phoneScreen(ui: UiState, player: PlayerState, adapter: ExoPlayerAdapter, fullScreen: Boolean, slots: ContentSlots, composer: Composer, changed: Int) {
        composer.startReplaceableGroup(PHONE_SCREEN_KEY)
        // The PhoneScreen is made once and then bound to the new state on every pass.
        composer.emit(composer.remember { PhoneScreen(composer.context) }.also { it.bind(ui, player, adapter, fullScreen, slots) })
        composer.end(false)
    }

    private const val PHONE_SCREEN_KEY = 0x7F2
}

object VideoSurface {
    @JvmStatic fun render(adapter: ExoPlayerAdapter, modifier: LayoutModifier, composer: Composer, changed: Int) {
        // The panel is made once and then rebound, resized through the modifier and emitted on
        // every pass.
        val panel = composer.remember { VideoPanel(composer.context) }
        panel.bind(adapter)
        modifier.applyTo(panel)
        composer.emit(panel)
    }
}

/** The splash overlay: the app's name over a spinner. */
object ContentColors {
    /**
     * The first argument and the change mask are not used. The clickable full-screen column keeps
     * touches from reaching the content under the splash.
     */
    @JvmField val DEFAULT: (Any?, Composer, Int) -> Any? = { _, composer, _ ->
        composer.emit(composer.remember {
            val context = composer.context
            context.column(context.label(32f).apply { setText(R.string.app_name); gravity = Gravity.CENTER }, ProgressBar(context)).apply {
                gravity = Gravity.CENTER
                setBackgroundColor(0xFF0D47A1.toInt())
                isClickable = true
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            }
        })
    }
}

/** The account panel: sign-in or the subscription with sign-out, and the user's settings. */
private class AccountPanel(context: Context) : FrameLayout(context) {
    private val title = context.label(20f).apply { setText(R.string.account) }
    private val username = context.field()
    private val password = context.field(password = true)
    private val signIn = context.button()
    private val error = context.label().apply { setTextColor(0xFFFF8A80.toInt()) }
    private val subscription = context.label()
    private val signOut = context.button()
    private val settings = List(3) { CheckBox(context).apply { setTextColor(Color.WHITE) } }
    private val exit = context.button()
    private val close = context.button()

    init {
        addView(context.dialogFrame(title, username, password, signIn, error, subscription, signOut, *settings.toTypedArray(), exit, close))
    }

    fun bind(ui: UiState, isTv: Boolean, menu: MenuCallbacks, onDismiss: Callback): View? {
        // Signed in means that the state holds a subscription. Signed in shows the subscription
        // and sign-out; signed out shows the sign-in fields.
        val signedIn = ui.subscription != null
        listOf(username, password, signIn).forEach { it.visibility = if (signedIn) GONE else VISIBLE }
        listOf(subscription, signOut).forEach { it.visibility = if (signedIn) VISIBLE else GONE }
        username.setOnFocusChangeListener { _, focused -> menu.onFocus.process(focused) }
        // bindText receives the field's own current text, so binding never overwrites what the
        // user typed. Typing clears a login error that is shown.
        username.bindText(R.string.username, username.text.toString()) { if (ui.loginError != null) menu.clearLoginError.invoke() }
        password.bindText(R.string.password, password.text.toString()) { if (ui.loginError != null) menu.clearLoginError.invoke() }
        signIn.isEnabled = !ui.signingIn
        signIn.bind(context.getString(if (ui.signingIn) R.string.signing_in else R.string.sign_in)) {
            // The username is trimmed before sign-in, but the password is passed as typed.
            menu.login.invoke(username.text.toString().trim(), password.text.toString())
        }
        error.text = ui.loginError
        error.visibility = if (ui.loginError == null) GONE else VISIBLE
        ui.subscription?.let { plan ->
            val until = ServerSelectionViewModel.parseTimestamp(plan.validUntil)?.let { DateFormat.getDateInstance().format(Date(it)) } ?: "-"
            subscription.text = context.getString(R.string.subscription, plan.status, until)
        }
        signOut.bind(context.getString(R.string.sign_out)) { menu.logout.invoke() }
        // The three lists line up with the boxes by index: 0 auto-connect, 1 keep-alive, 2 data
        // saver. Reordering one list means reordering all three.
        val values = listOf(ui.session.autoConnect, ui.session.keepAlive, ui.session.dataSaver)
        val labels = listOf(R.string.auto_connect, R.string.keep_alive, R.string.data_saver)
        val actions = listOf(menu.setAutoConnect, menu.setKeepAlive, menu.setDataSaver)
        settings.forEachIndexed { index, box ->
            box.setText(labels[index])
            box.setOnCheckedChangeListener(null)
            box.isChecked = values[index]
            box.setOnCheckedChangeListener { _, on -> actions[index].process(on) }
        }
        exit.bind(context.getString(R.string.exit)) { menu.exit.invoke() }
        close.bind(context.getString(R.string.close)) { onDismiss.invoke() }
        // The returned view gets the focus: null on a phone, sign-out when signed in on TV, and
        // the username field otherwise.
        return if (!isTv) null else if (signedIn) signOut else username
    }
}

object BitUtils {
    /** Compose's Key equality: the two key codes are the same. */
    @JvmStatic fun containsMask(key: Long, other: Long) = key == other

    @JvmStatic fun showLoadingPanel(ui: UiState, isTv: Boolean, menu: MenuCallbacks, onDismiss: Callback, composer: Composer, changed: Int) =
        panel(composer, onDismiss, { AccountPanel(it) }) { it.bind(ui, isTv, menu, onDismiss) }

    /**
     * The frame has one button per language, then system settings, then close, which is
     * LANGUAGES.size + 2 buttons.
     */
    @JvmStatic fun showLanguagePicker(ui: UiState, language: String, isTv: Boolean, menu: MenuCallbacks, onDismiss: Callback, composer: Composer, changed: Int) =
        panel(composer, onDismiss, { context ->
            context.dialogFrame(context.label(20f).apply { setText(R.string.language) }, *Array(LANGUAGES.size + 2) { context.button() })
        }) { frame ->
            val buttons = frame.findButtons()
            LANGUAGES.forEachIndexed { index, (code, name) ->
                buttons[index].bind(name, code == language) {
                    menu.setLanguage.process(code)
                    onDismiss.invoke()
                }
            }
            buttons[LANGUAGES.size].bind(frame.context.getString(R.string.system_settings)) { menu.languageSettings.invoke() }
            buttons[LANGUAGES.size + 1].bind(frame.context.getString(R.string.close)) { onDismiss.invoke() }
            // The first language button gets the focus.
            buttons[0]
        }

    /**
     * A required update passes no onDismiss, so back does not close the dialog, and the later
     * button is hidden.
     */
    @JvmStatic fun showUpdateDialog(update: UpdateInfo, required: Boolean, onUpdate: Callback, onDismiss: Callback, composer: Composer, changed: Int) =
        panel(composer, onDismiss.takeUnless { required }, { context ->
            context.dialogFrame(context.label(20f).apply { setText(R.string.update_title) }, context.label(), context.button(), context.button())
        }) { frame ->
            val context = frame.context
            // Index 1 is the body label; index 0 is the title.
            frame.findTexts()[1].text = listOfNotNull(
                context.getString(R.string.update_version, update.versionCode), update.notes, context.getString(R.string.update_required).takeIf { required }
            ).joinToString("\n")
            val (install, later) = frame.findButtons()
            install.bind(context.getString(R.string.update)) { onUpdate.invoke() }
            later.visibility = if (required) View.GONE else View.VISIBLE
            later.bind(context.getString(R.string.later)) { onDismiss.invoke() }
            install
        }

    @JvmStatic fun showSignedOutNotice(message: String, onDismiss: Callback, composer: Composer, changed: Int) =
        panel(composer, onDismiss, { context -> context.dialogFrame(context.label(), context.button()) }) { frame ->
            frame.findTexts()[0].text = message
            frame.findButtons()[0].bind(frame.context.getString(R.string.ok)) { onDismiss.invoke() }
        }

    @JvmStatic fun showPopup(popup: PopupInfo, onLink: KeyEventProcessor, onDismiss: Callback, composer: Composer, changed: Int) =
        panel(composer, onDismiss, { context ->
            context.dialogFrame(context.label(20f), context.label(), *Array(popup.links.size + 1) { context.button() })
        }) { frame ->
            val (title, message) = frame.findTexts()
            title.text = popup.title
            message.text = popup.message
            val buttons = frame.findButtons()
            popup.links.forEachIndexed { index, link -> buttons[index].bind(link.label) { onLink.process(link.url) } }
            // Close is the last button, and since bind returns it, it also gets the focus.
            buttons.last().bind(frame.context.getString(R.string.close)) { onDismiss.invoke() }
        }

    /**
     * A panel over the screen, made once and bound each pass; the view that bind gives gets the
     * focus when the panel shows, and back dismisses it unless onDismiss is null.
     */
    private fun <T : View> panel(composer: Composer, onDismiss: Callback?, make: (Context) -> T, bind: (T) -> View?) {
        composer.startReplaceableGroup(PANEL_KEY)
        val view = composer.remember { make(composer.context) }
        val focus = bind(view)
        // The view to focus is the one returned by this pass's bind, and it asks for focus from a
        // launched coroutine.
        composer.effect(emptyList()) { launch { focus?.requestFocus() } }
        // Without onDismiss a no-op callback is registered, so back runs nothing here instead of
        // dismissing.
        ComposeUtils.backHandler(true, onDismiss ?: object : Callback { override fun invoke() = Unit }, composer, 0)
        composer.emit(view)
        composer.end(false)
    }

    /**
     * CheckBox is a Button subclass, so it is filtered out, which leaves only the plain buttons in
     * layout order.
     */
    private fun View.findButtons(): List<Button> = descendants().filterIsInstance<Button>().filter { it !is CheckBox }
    /**
     * The exact class match leaves out TextView subclasses such as Button, EditText and CheckBox.
     */
    private fun View.findTexts(): List<TextView> = descendants().filter { it.javaClass == TextView::class.java }.map { it as TextView }
    /**
     * The walk is pre-order: the view first, then each child's subtree in child-index order. The
     * indices in the find results therefore follow the order the views were added.
     */
    private fun View.descendants(): List<View> =
        listOf(this) + ((this as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

    /**
     * Each language code is paired with the language's name written in its own script.
     */
    private val LANGUAGES = listOf("bn" to "বাংলা", "en" to "English")
    private const val PANEL_KEY = 0x7F3
}
