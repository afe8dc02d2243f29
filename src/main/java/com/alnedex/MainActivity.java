/*
 * Runs the whole app in one activity. It sets up edge-to-edge system bars, a default app locale
 * and a Compose host view, then renders Content, which picks a TV or phone screen and layers
 * menus, a splash overlay and dialogs on top. A lazily created ServerSelectionViewModel holds the
 * shared state: Content collects its UI state and the player state of its connection manager, and
 * passes bound method references down as callbacks. The lifecycle callbacks drive the same player:
 * onStart turns it back on, onStop turns it off unless playback should go on, and
 * picture-in-picture changes flip pipActive so Content shows only the video surface. Incoming
 * links, at launch or later through onNewIntent, go through handleIntent, which either connects a
 * channel or leaves its name pending on the view model.
 */
package com.alnedex;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alnedex.eflixtv.R;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.Unit;
import kotlin.text.StringsKt;

import unnamed.ActionLambda;
import unnamed.AnimationSpecs;
import unnamed.AppScaffold;
import unnamed.BaseActivity;
import unnamed.BitUtils;
import unnamed.BoxLayouts;
import unnamed.Callback;
import unnamed.Channel;
import unnamed.ChannelActions;
import unnamed.ChannelCoroutine;
import unnamed.ChannelLambda;
import unnamed.ClickLambda;
import unnamed.ComposableLambda;
import unnamed.ComposeEffects;
import unnamed.ComposeHostView;
import unnamed.ComposeNodeProps;
import unnamed.ComposeUtils;
import unnamed.Composer;
import unnamed.ComposerDefaults;
import unnamed.CompositionScope;
import unnamed.ConfigurationLocals;
import unnamed.ContentColors;
import unnamed.ContentSlots;
import unnamed.ContextListener;
import unnamed.Diagnostics;
import unnamed.Discard;
import unnamed.EdgeImpl26;
import unnamed.EdgeImpl28;
import unnamed.EdgeImpl29;
import unnamed.EdgeImpl30;
import unnamed.EdgeImpl35;
import unnamed.EdgeImplBase;
import unnamed.EdgeMarkerView;
import unnamed.EdgeToEdgeApi;
import unnamed.EdgeToEdgeApi31;
import unnamed.EdgeToEdgeImpl;
import unnamed.EdgeToEdgeRunner;
import unnamed.EmptyMarker;
import unnamed.ErrorLambda;
import unnamed.ErrorStatus;
import unnamed.ExoPlayerAdapter;
import unnamed.FlowCollectors;
import unnamed.FunctionReference;
import unnamed.InitialValueLambda;
import unnamed.KClass;
import unnamed.KeyEventContext;
import unnamed.KeyEventProcessor;
import unnamed.KeyEventUtils;
import unnamed.Lambda;
import unnamed.LayoutDefaults;
import unnamed.LayoutModifier;
import unnamed.LayoutPolicy;
import unnamed.LifecycleOwners;
import unnamed.LocaleManager;
import unnamed.LocaleUtils;
import unnamed.LocalsMap;
import unnamed.MaterializedModifier;
import unnamed.MenuCallbacks;
import unnamed.MenuState;
import unnamed.ModeLambda;
import unnamed.MutableValue;
import unnamed.NodeFactories;
import unnamed.NodeUtils;
import unnamed.NoopLambda;
import unnamed.ObservableState;
import unnamed.OrientationRunnable;
import unnamed.ParamLambda;
import unnamed.PausedStatus;
import unnamed.PipCompat;
import unnamed.PlayerController;
import unnamed.PlayerState;
import unnamed.PlayingStatus;
import unnamed.PopupInfo;
import unnamed.ReadableValue;
import unnamed.RecomposeBlock;
import unnamed.RecomposeScope;
import unnamed.Reflection;
import unnamed.ReflectiveFunction;
import unnamed.ResourceUtils;
import unnamed.SaveableUtils;
import unnamed.SavedStateProviderLambda;
import unnamed.SavedStateRegistry;
import unnamed.SavedStateRegistryOwners;
import unnamed.ScaffoldDefaults;
import unnamed.ScreenLayout;
import unnamed.ServerSelectionViewModel;
import unnamed.SizeModifiers;
import unnamed.SplashDelayCoroutine;
import unnamed.StateFlowHolder;
import unnamed.StateLambda;
import unnamed.StateUtils;
import unnamed.StoppedStatus;
import unnamed.StyleLambda;
import unnamed.SuspendFunction2;
import unnamed.SystemBarStyle;
import unnamed.UiNodeDefaults;
import unnamed.UiState;
import unnamed.UpdateInfo;
import unnamed.UpdateLambda;
import unnamed.VideoSurface;
import unnamed.ViewModelLambda;
import unnamed.ViewModelLazy;
import unnamed.ViewModelStoreOwners;

/**
 * The activity itself keeps only two pieces of state: the lazy view model delegate and the
 * observable PiP flag. Menu state, the splash flag and the remembered callbacks live in Compose
 * slots, and everything else lives in the view model.
 */
public final class MainActivity extends BaseActivity {
    public static final int NO_FLAGS;
    /**
     * Resolves the view model on its first getValue, using the three producers built in the
     * constructor. getViewModel is the only reader in this class.
     */
    public final ViewModelLazy viewModelDelegate;
    /**
     * Observable flag that starts false and is written only by onPictureInPictureModeChanged.
     * Content reads it, so each change recomposes Content into or out of the video-only layout.
     */
    public final ObservableState pipActive;

    static {
        NO_FLAGS = 0;
    }

    /**
     * Nothing here creates the view model. The constructor only registers the saved-state provider
     * and the context listener, and prepares the lazy delegate that getViewModel later resolves on
     * first use.
     */
    public MainActivity() {
        ((SavedStateRegistry) savedStateController.registry).registerSavedStateProvider(
                "androidx:appcompat",
                new SavedStateProviderLambda(this));
        addOnContextAvailableListener(new ContextListener(this));
        // The byte tag sets the role of each ViewModelLambda: tag 0 is stored as the factory
        // producer, 1 as the store producer and 2 as the extras producer.
        ViewModelLambda factoryProducer = new ViewModelLambda(this, (byte) 0);
        KClass viewModelClass = Reflection.getKotlinClass(ServerSelectionViewModel.class);
        ViewModelLambda storeProducer = new ViewModelLambda(this, (byte) 1);
        ViewModelLambda extrasProducer = new ViewModelLambda(this, (byte) 2);
        ViewModelLazy viewModelLazy = new ViewModelLazy();
        viewModelLazy.viewModelClass = viewModelClass;
        viewModelLazy.storeProducer = storeProducer;
        viewModelLazy.factoryProducer = factoryProducer;
        viewModelLazy.extrasProducer = extrasProducer;
        this.viewModelDelegate = viewModelLazy;
        this.pipActive = StateUtils.mutableStateOf(Boolean.FALSE);
    }

    /**
     * Returns null below API 26. Otherwise the aspect ratio is always 16:9, and from API 31
     * autoEnter is applied as well. On API 29 the result carries only the ratio; on API 33 with
     * autoEnter true it also turns auto-enter on.
     */
    public static PictureInPictureParams buildPipParams(boolean autoEnter) {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        PictureInPictureParams.Builder aspectRatio = new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= 31) {
            // setAutoEnterEnabled exists only from API 31. Builder setters return the same
            // builder, so the returned value can be discarded while aspectRatio keeps the setting.
            Discard.consume(aspectRatio.setAutoEnterEnabled(autoEnter));
        }
        return aspectRatio.build();
    }

    /**
     * Leaves the base handling in place and adds a delayed step for one particular orientation
     * case.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // getClass() acts as a null check, so a null configuration throws here before the base
        // class sees it.
        configuration.getClass();
        super.onConfigurationChanged(configuration);
        // Configuration orientation 1 is portrait. The runnable is posted only when the device
        // reports portrait while the activity has requested orientation 12, and it runs 1500 ms
        // later on the UI thread through the decor view.
        if (configuration.orientation == 1 && getRequestedOrientation() == 12) {
            getWindow().getDecorView().postDelayed(new OrientationRunnable(this, (byte) 27), 1500L);
        }
    }

    /**
     * The order of steps matters. Edge-to-edge and locale setup come first, then system-bar
     * styling and the window implementation, then the launch intent, and only then the
     * composition. A channel name from the launch link is therefore already stored on the view
     * model before the first Content pass.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        EdgeToEdgeApi edgeToEdgeApi;
        // API 31 and up use the EdgeToEdgeApi31 variant. Whichever is chosen is applied before
        // super.onCreate runs.
        if (Build.VERSION.SDK_INT >= 31) {
            edgeToEdgeApi = new EdgeToEdgeApi31(this);
        } else {
            edgeToEdgeApi = new EdgeToEdgeApi(this);
        }
        edgeToEdgeApi.apply();
        super.onCreate(bundle);
        // Bengali is the app language until another one is chosen
        if (LocaleManager.getApplicationLocales().isEmpty()) {
            LocaleUtils bengali = LocaleUtils.forLanguageTags("bn");
            LocaleManager.setApplicationLocales(bengali);
        }
        StyleLambda styleLambda = new StyleLambda((byte) 12);
        // The status bar style passes 0 for both of its int values. The navigation bar style below
        // passes two fixed values. Each style gets its own StyleLambda with the same tag.
        SystemBarStyle statusBarStyle = new SystemBarStyle(0, 0, styleLambda);
        StyleLambda styleLambda2 = new StyleLambda((byte) 12);
        SystemBarStyle navigationBarStyle = new SystemBarStyle(-419430401, -2145707237, styleLambda2);
        View decorView = getWindow().getDecorView();
        decorView.getClass();
        // The implementation is chosen once per process and cached in the static
        // ComposeUtils.edgeImpl, so later activities reuse it instead of choosing again. The tiers
        // are 35 and up, 30 to 34, 29, 28, 26 to 27, and below 26. For example, API 33 gets
        // EdgeImpl30 and API 27 gets EdgeImpl26.
        EdgeToEdgeImpl edgeToEdgeImpl = ComposeUtils.edgeImpl;
        if (edgeToEdgeImpl == null) {
            int i = Build.VERSION.SDK_INT;
            if (i >= 35) {
                edgeToEdgeImpl = new EdgeImpl35();
            } else if (i >= 30) {
                edgeToEdgeImpl = new EdgeImpl30();
            } else if (i >= 29) {
                edgeToEdgeImpl = new EdgeImpl29();
            } else if (i >= 28) {
                edgeToEdgeImpl = new EdgeImpl28();
            } else if (i >= 26) {
                edgeToEdgeImpl = new EdgeImpl26();
            } else {
                edgeToEdgeImpl = new EdgeImplBase();
            }
            ComposeUtils.edgeImpl = edgeToEdgeImpl;
        }
        // The runner captures both bar styles, this activity and the decor view. It is run once
        // below and is also handed to the marker view if one gets created.
        EdgeToEdgeRunner edgeToEdgeRunner = new EdgeToEdgeRunner(edgeToEdgeImpl, statusBarStyle, navigationBarStyle, this, decorView);
        // The decor view of an activity window is a ViewGroup. The loop scans its direct children
        // for a view whose tag is an EdgeToEdgeImpl.
        ViewGroup viewGroup = (ViewGroup) decorView;
        int i2 = 0;
        // Adds the marker view only once per window
        while (true) {
            // This point is reached only after every child has been checked with none tagged. The
            // marker is added as GONE and non-drawing, so it takes no space and draws nothing, and
            // its tag makes the next scan stop early.
            if (i2 >= viewGroup.getChildCount()) {
                Context context = viewGroup.getContext();
                View edgeMarkerView = new EdgeMarkerView(edgeToEdgeRunner, context);
                edgeMarkerView.setTag(edgeToEdgeImpl);
                edgeMarkerView.setVisibility(8);
                edgeMarkerView.setWillNotDraw(true);
                viewGroup.addView(edgeMarkerView);
                break;
            }
            int i3 = i2 + 1;
            View childAt = viewGroup.getChildAt(i2);
            // getChildAt gives null only for an index outside the range, which the bound check
            // above already rules out, so this throw should never fire.
            if (childAt == null) {
                throw new IndexOutOfBoundsException();
            }
            if (childAt.getTag() instanceof EdgeToEdgeImpl) {
                break;
            } else {
                i2 = i3;
            }
        }
        // The runner is run whether or not a marker was added. After that, the chosen
        // implementation is applied to the window itself.
        edgeToEdgeRunner.run();
        Window window = getWindow();
        window.getClass();
        edgeToEdgeImpl.apply(window);
        // Runs before the content is set, so a channel named in the launch link is connected or
        // stored as pending before composition starts.
        handleIntent(getIntent());
        RecomposeBlock recomposeBlock = new RecomposeBlock(this, (byte) 3);
        // Wraps RecomposeBlock tag 3 as the root content. The int is a fixed group key for this
        // lambda.
        ComposableLambda composableLambda = new ComposableLambda(543761728, true, recomposeBlock);
        ViewGroup.LayoutParams layoutParams = LayoutDefaults.PARAMS;
        ComposeHostView composeHostView = null;
        // If the content frame's first child is already a ComposeHostView, its content is replaced
        // in place instead of adding a second host. That path also skips the owner tags and the
        // setContentView call below.
        View childAt2 = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (childAt2 instanceof ComposeHostView) {
            composeHostView = (ComposeHostView) childAt2;
        }
        if (composeHostView != null) {
            composeHostView.setParentCompositionContext(null);
            composeHostView.setContent(composableLambda);
        } else {
            ComposeHostView composeHostView2 = new ComposeHostView(this);
            composeHostView2.setParentCompositionContext(null);
            composeHostView2.setContent(composableLambda);
            View decorView2 = getWindow().getDecorView();
            // Each owner tag is set on the decor view only when none is present. This lets the
            // hosted composition find the lifecycle, view model store and saved-state owners
            // through the view tree without replacing owners that are already there.
            if (LifecycleOwners.get(decorView2) == null) {
                decorView2.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewModelStoreOwners.get(decorView2) == null) {
                decorView2.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (SavedStateRegistryOwners.get(decorView2) == null) {
                decorView2.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            // The host is attached only after the owner tags exist, so lookups made while it
            // attaches can find them.
            setContentView(composeHostView2, LayoutDefaults.PARAMS);
        }
    }

    /**
     * Links sent to the already running activity take the same path as the launch intent in
     * onCreate.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        // A null intent throws here, before the base class or handleIntent sees it.
        intent.getClass();
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * z is the new PiP mode. Writing it to pipActive makes Content switch between the video-only
     * layout and the full screen.
     */
    @Override
    public final void onPictureInPictureModeChanged(boolean z, Configuration configuration) {
        configuration.getClass();
        super.onPictureInPictureModeChanged(z, configuration);
        this.pipActive.setValue(Boolean.valueOf(z));
    }

    /**
     * Turns the player back on only when a channel is chosen, the status is not an error and
     * sources is non-empty. For example, after an error status a return to the foreground leaves
     * the player inactive.
     */
    @Override
    public final void onStart() {
        super.onStart();
        PlayerController playerController = getViewModel().connectionManager;
        ExoPlayerAdapter player = playerController.player;
        StateFlowHolder stateFlow = playerController.stateFlow;
        if (((PlayerState) stateFlow.getValue()).channel == null || (((PlayerState) stateFlow.getValue()).status instanceof ErrorStatus) || playerController.sources.isEmpty()) {
            return;
        }
        // prepare runs before setActive(true), so the player is prepared by the time it is marked
        // active.
        player.prepare();
        player.setActive(true);
    }

    /**
     * The mirror of onStart: the player is set inactive when the activity stops, with the
     * exceptions checked below.
     */
    @Override
    public final void onStop() {
        super.onStop();
        // The player is left untouched in PiP, while the session's keepAlive flag is set, and
        // during a configuration change such as rotation. In every other stop it is set inactive,
        // and onStart later turns it back on.
        if (isInPictureInPictureMode() || ((UiState) getViewModel().uiStateHolder.state.getValue()).session.keepAlive || isChangingConfigurations()) {
            return;
        }
        getViewModel().connectionManager.player.setActive(false);
    }

    /**
     * Passes auto-enter PiP params only on API 26 through 30, only while the status is Playing,
     * and only on a device that is not a TV. On API 31 and up, with paused playback, or on TV the
     * method returns at once.
     */
    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        int i = Build.VERSION.SDK_INT;
        if (26 > i || i >= 31 || !((PlayerState) getViewModel().connectionManager.stateHolder.state.getValue()).status.equals(PlayingStatus.INSTANCE) || getViewModel().isTvDevice || i < 26) {
            return;
        }
        PictureInPictureParams pipParams = buildPipParams(true);
        if (pipParams != null) {
            try {
                // Any Throwable from PipCompat.setParams is caught and dropped, so leaving the app
                // goes on either way.
                PipCompat.setParams(this, pipParams);
            } catch (Throwable ignored) {
            }
        }
    }

    // Root composable: player screen, menus, splash overlay and dialogs
    public final void Content(int i, Composer composer) {
        // Every path out of Content has to close this restart group with endRestartGroup. The key
        // ties the slot layout to this function.
        composer.startRestartGroup(1408793326);
        // Builds the change flags from the caller's i: 4 if this activity instance changed,
        // otherwise 2. With i = 0 and the same activity, i2 is 2, so (i2 & 3) != 2 is false; with
        // a new activity, i2 is 4 and the test is true.
        int i2 = (composer.changedInstance(this) ? 4 : 2) | i;
        // When shouldExecute returns false, the whole body is skipped and the else branch calls
        // skipToGroupEnd.
        if (composer.shouldExecute(i2 & 1, (i2 & 3) != 2)) {
            // Both flows are collected as Compose state, so each new UiState or PlayerState value
            // recomposes this function.
            ReadableValue uiState = FlowCollectors.collectAsState(getViewModel().uiStateHolder, composer);
            MutableValue playerState = FlowCollectors.collectAsState(getViewModel().connectionManager.stateHolder, composer);
            // Remembered slots all follow one pattern. On first composition nextSlot returns the
            // EMPTY marker, so a value is created and stored with updateValue; later passes reuse
            // it unless the keys it lists have changed. Slots are read by position, so adding,
            // removing or reordering any remembered value shifts every slot after it.
            Object objNextSlot = composer.nextSlot();
            EmptyMarker emptyMarker = ComposerDefaults.EMPTY;
            if (objNextSlot == emptyMarker) {
                objNextSlot = ComposeEffects.createCompositionScope(composer);
                composer.updateValue(objNextSlot);
            }
            // Kept for the life of the composition with no keys. Only the update dialog's callback
            // uses it.
            CompositionScope scope = (CompositionScope) objNextSlot;
            Object[] objArr = new Object[0];
            Object objNextSlot2 = composer.nextSlot();
            if (objNextSlot2 == emptyMarker) {
                objNextSlot2 = new InitialValueLambda((byte) 15);
                composer.updateValue(objNextSlot2);
            }
            // Saveable, so the menu state survives the activity being recreated. Later code reads
            // it as a MenuState.
            MutableValue screenLayout = (MutableValue) SaveableUtils.rememberSaveable(objArr, (Callback) objNextSlot2, composer);
            Object[] objArr2 = new Object[0];
            Object objNextSlot3 = composer.nextSlot();
            if (objNextSlot3 == emptyMarker) {
                objNextSlot3 = new InitialValueLambda((byte) 14);
                composer.updateValue(objNextSlot3);
            }
            // Saveable Boolean used as the splash flag. While it is false, the splash overlay
            // stays visible and the dialogs further down are not shown.
            MutableValue mutableStateMutableStateOf$default = (MutableValue) SaveableUtils.rememberSaveable(objArr2, (Callback) objNextSlot3, composer);
            UiState currentUiState = (UiState) uiState.getValue();
            byte stability = UiState.STABILITY;
            // rememberUpdatedState lets the splash coroutine, which starts only once, read the
            // latest UiState without being relaunched on every new value.
            MutableValue state = StateUtils.rememberUpdatedState(currentUiState, composer);
            boolean zChangedState = composer.changedState(mutableStateMutableStateOf$default) | composer.changedState(state);
            Object objNextSlot4 = composer.nextSlot();
            // The coroutine object is rebuilt only when one of the two remembered holders it reads
            // is replaced.
            if (zChangedState || objNextSlot4 == emptyMarker) {
                objNextSlot4 = new SplashDelayCoroutine(mutableStateMutableStateOf$default, state, null);
                composer.updateValue(objNextSlot4);
            }
            Unit unit = Unit.INSTANCE;
            // Keyed on the unit constant, so the effect starts once when this composition is
            // entered and is not relaunched by later recompositions.
            ComposeEffects.runEffect((SuspendFunction2) objNextSlot4, composer, unit);
            // Configuration orientation 2 is landscape. z2 is true only on a phone in landscape
            // and is always false on TV.
            boolean z = ((Configuration) composer.consume(ConfigurationLocals.LOCAL_CONFIGURATION)).orientation == 2;
            boolean z2 = !this.getViewModel().isTvDevice && z;
            // Only Playing and Paused count as active. Going from Playing to Paused keeps this
            // value true and does not restart the effect; moving to any other status flips it.
            boolean zEquals = ((PlayerState) playerState.getValue()).status.equals(PlayingStatus.INSTANCE)
                    || ((PlayerState) playerState.getValue()).status.equals(PausedStatus.INSTANCE);
            Boolean boolValueOf = zEquals;
            Channel channel2 = ((PlayerState) playerState.getValue()).channel;
            // Null when no channel is selected, otherwise that channel's enabled flag. A change
            // between these values also restarts the effect.
            Boolean boolValueOf2 = channel2 != null ? Boolean.valueOf(channel2.enabled) : null;
            boolean zChangedInstance = composer.changedBoolean(zEquals) | composer.changedInstance(this) | composer.changedState(playerState);
            Object objNextSlot5 = composer.nextSlot();
            if (zChangedInstance || objNextSlot5 == emptyMarker) {
                objNextSlot5 = new ChannelCoroutine(zEquals, this, playerState, null);
                composer.updateValue(objNextSlot5);
            }
            // Keyed on both values, so ChannelCoroutine restarts whenever playback activity or the
            // current channel's enabled state changes.
            ComposeEffects.observeEffect(boolValueOf, boolValueOf2, (SuspendFunction2) objNextSlot5, composer);
            Boolean landscapeKey = z2;
            boolean zChangedInstance2 = composer.changedInstance(this) | composer.changedBoolean(z2);
            Object objNextSlot6 = composer.nextSlot();
            if (zChangedInstance2 || objNextSlot6 == emptyMarker) {
                objNextSlot6 = new ModeLambda(this, z2, null, (byte) 0);
                composer.updateValue(objNextSlot6);
            }
            // Runs again each time z2 flips, for example when a phone turns from portrait to
            // landscape or back.
            ComposeEffects.runEffect((SuspendFunction2) objNextSlot6, composer, landscapeKey);
            if ((Boolean) this.pipActive.getValue()) {
                // Only the video surface is shown in picture-in-picture
                composer.startReplaceableGroup(-1056518032);
                // A full-size box aligned top-start that holds nothing but the player's video
                // surface. No menus, splash overlay or dialogs are composed in this branch.
                LayoutModifier fillMaxSize = SizeModifiers.fillMaxSize;
                LayoutPolicy measurePolicy = BoxLayouts.measurePolicy(ComposeNodeProps.topStart, false);
                int keyHash = Long.hashCode(composer.compoundKeyHash);
                LocalsMap localsMap = composer.currentLocalsMap();
                MaterializedModifier modifier = ScreenLayout.materializeModifier(composer, fillMaxSize);
                UiNodeDefaults.companion.getClass();
                // The layout node is created on first insertion and reused on later passes. The
                // measure policy, locals, key hash and modifier are then set on it in this order.
                composer.startReusableNode();
                if (composer.inserting) {
                    composer.createNode(NodeFactories.CREATE);
                } else {
                    composer.useNode();
                }
                NodeUtils.set(ComposeNodeProps.setMeasurePolicy, composer, measurePolicy);
                NodeUtils.set(ComposeNodeProps.setLocalsMap, composer, localsMap);
                Integer keyHashValue = keyHash;
                NodeUtils.set(ComposeNodeProps.setKeyHash, composer, keyHashValue);
                NodeUtils.createNode(composer);
                NodeUtils.set(ComposeNodeProps.setModifier, composer, modifier);
                VideoSurface.render(this.getViewModel().connectionManager.player, fillMaxSize, composer, 48);
                // end(true) closes the node and end(false) closes the replaceable group. The early
                // return below still closes the restart group, which keeps the group stack
                // balanced.
                composer.end(true);
                composer.end(false);
                // The restart block keeps the same i, so a later recomposition calls Content again
                // with the same flags.
                RecomposeScope recomposeScopeEndRestartGroup = composer.endRestartGroup();
                if (recomposeScopeEndRestartGroup != null) {
                    recomposeScopeEndRestartGroup.block = new RecomposeBlock(this, i, (byte) 2);
                    return;
                }
                return;
            }
            // An empty group that is opened and closed at once. The PiP branch uses a different
            // key, so switching between the two swaps whole groups instead of mixing their slots.
            composer.startReplaceableGroup(-1056391180);
            composer.end(false);
            boolean zChangedState2 = composer.changedState(screenLayout);
            Object objNextSlot7 = composer.nextSlot();
            if (zChangedState2 || objNextSlot7 == emptyMarker) {
                // These three menu callbacks all capture the saveable menu state. Each one is
                // rebuilt only if that state holder is replaced.
                objNextSlot7 = new ParamLambda(screenLayout, (byte) 10);
                composer.updateValue(objNextSlot7);
            }
            Callback menuCallback = (Callback) objNextSlot7;
            boolean zChangedState3 = composer.changedState(screenLayout);
            Object objNextSlot8 = composer.nextSlot();
            if (zChangedState3 || objNextSlot8 == emptyMarker) {
                objNextSlot8 = new ParamLambda(screenLayout, (byte) 11);
                composer.updateValue(objNextSlot8);
            }
            Callback menuCallback2 = (Callback) objNextSlot8;
            boolean zChangedState4 = composer.changedState(screenLayout);
            Object objNextSlot9 = composer.nextSlot();
            if (zChangedState4 || objNextSlot9 == emptyMarker) {
                objNextSlot9 = new ParamLambda(screenLayout, (byte) 12);
                composer.updateValue(objNextSlot9);
            }
            Callback menuCallback3 = (Callback) objNextSlot9;
            boolean zChangedInstance3 = composer.changedInstance(this);
            Object objNextSlot10 = composer.nextSlot();
            if (zChangedInstance3 || objNextSlot10 == emptyMarker) {
                objNextSlot10 = new ClickLambda(this, (byte) 4);
                composer.updateValue(objNextSlot10);
            }
            Callback callback = (Callback) objNextSlot10;
            boolean zChangedInstance4 = composer.changedInstance(this);
            Object objNextSlot11 = composer.nextSlot();
            if (zChangedInstance4 || objNextSlot11 == emptyMarker) {
                objNextSlot11 = new ClickLambda(this, (byte) 5);
                composer.updateValue(objNextSlot11);
            }
            Callback callback1 = (Callback) objNextSlot11;
            // ChannelActions bundles the menu callbacks tagged 11 and 12 with the click callbacks
            // tagged 4 and 5. The same bundle goes to both the TV and the phone screen.
            ChannelActions channelActions = new ChannelActions(menuCallback2, menuCallback3, callback, callback1);
            boolean zChangedInstance5 = composer.changedInstance(this);
            Object objNextSlot12 = composer.nextSlot();
            if (zChangedInstance5 || objNextSlot12 == emptyMarker) {
                objNextSlot12 = new ClickLambda(this, (byte) 6);
                composer.updateValue(objNextSlot12);
            }
            // Shared by both screens and by MenuCallbacks further down.
            Callback clickCallback = (Callback) objNextSlot12;
            // TV devices get the screen driven by key callbacks. Phones get the touch layout with
            // back handling and a PiP callback.
            if (this.getViewModel().isTvDevice) {
                composer.startReplaceableGroup(-1055988366);
                UiState value1 = (UiState) uiState.getValue();
                PlayerState value2 = (PlayerState) playerState.getValue();
                ExoPlayerAdapter exoPlayerAdapter = this.getViewModel().connectionManager.player;
                boolean zChangedInstance6 = composer.changedInstance(this.getViewModel());
                Object objNextSlot13 = composer.nextSlot();
                if (zChangedInstance6 || objNextSlot13 == emptyMarker) {
                    // A bound method reference to the view model, rebuilt only if getViewModel
                    // returns a different instance. The string gives the target's JVM signature,
                    // so it has to match the method if that method changes.
                    objNextSlot13 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "select", "select(Lcom/alnedex/data/Channel;)V", 0, (byte) 9);
                    composer.updateValue(objNextSlot13);
                }
                KeyEventProcessor keyEventProcessor = (KeyEventProcessor) ((Lambda) objNextSlot13);
                boolean zChangedInstance7 = composer.changedInstance(this.getViewModel());
                Object objNextSlot14 = composer.nextSlot();
                if (zChangedInstance7 || objNextSlot14 == emptyMarker) {
                    objNextSlot14 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "step", "step(I)V", 0, (byte) 10);
                    composer.updateValue(objNextSlot14);
                }
                KeyEventProcessor keyEventProcessor2 = (KeyEventProcessor) ((Lambda) objNextSlot14);
                boolean zChangedInstance8 = composer.changedInstance(this.getViewModel());
                Object objNextSlot15 = composer.nextSlot();
                if (zChangedInstance8 || objNextSlot15 == emptyMarker) {
                    objNextSlot15 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "jumpToNumber", "jumpToNumber(I)Z", 0, (byte) 11);
                    composer.updateValue(objNextSlot15);
                }
                KeyEventProcessor keyEventProcessor3 = (KeyEventProcessor) ((Lambda) objNextSlot15);
                // togglePause is bound to the connection manager, so it is keyed on that object
                // rather than on the view model.
                boolean zChangedInstance9 = composer.changedInstance(this.getViewModel().connectionManager);
                Object objNextSlot16 = composer.nextSlot();
                if (zChangedInstance9 || objNextSlot16 == emptyMarker) {
                    objNextSlot16 = new ReflectiveFunction(0, this.getViewModel().connectionManager, PlayerController.class, "togglePause", "togglePause()V", 0, (byte) 11);
                    composer.updateValue(objNextSlot16);
                }
                Callback callback2 = (Callback) ((Lambda) objNextSlot16);
                boolean zChangedInstance10 = composer.changedInstance(this.getViewModel());
                Object objNextSlot17 = composer.nextSlot();
                if (zChangedInstance10 || objNextSlot17 == emptyMarker) {
                    objNextSlot17 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "setCategory", "setCategory(Lcom/alnedex/CategoryKey;)V", 0, (byte) 2);
                    composer.updateValue(objNextSlot17);
                }
                KeyEventProcessor keyEventProcessor4 = (KeyEventProcessor) ((Lambda) objNextSlot17);
                boolean zChangedInstance11 = composer.changedInstance(this.getViewModel());
                Object objNextSlot18 = composer.nextSlot();
                if (zChangedInstance11 || objNextSlot18 == emptyMarker) {
                    objNextSlot18 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "setSearch", "setSearch(Ljava/lang/String;)V", 0, (byte) 3);
                    composer.updateValue(objNextSlot18);
                }
                KeyEventProcessor keyEventProcessor5 = (KeyEventProcessor) ((Lambda) objNextSlot18);
                boolean zChangedState5 = composer.changedState(screenLayout);
                Object objNextSlot19 = composer.nextSlot();
                if (zChangedState5 || objNextSlot19 == emptyMarker) {
                    objNextSlot19 = new ParamLambda(screenLayout, (byte) 13);
                    composer.updateValue(objNextSlot19);
                }
                Callback callback3 = (Callback) objNextSlot19;
                boolean zChangedInstance12 = composer.changedInstance(this);
                Object objNextSlot20 = composer.nextSlot();
                if (zChangedInstance12 || objNextSlot20 == emptyMarker) {
                    objNextSlot20 = new ClickLambda(this, (byte) 7);
                    composer.updateValue(objNextSlot20);
                }
                Callback callback4 = (Callback) objNextSlot20;
                boolean zChangedInstanceRetry = composer.changedInstance(this.getViewModel());
                Object objNextSlotRetry = composer.nextSlot();
                if (zChangedInstanceRetry || objNextSlotRetry == emptyMarker) {
                    objNextSlotRetry = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "retryCatalogNow", "retryCatalogNow()V", 0, (byte) 5);
                    composer.updateValue(objNextSlotRetry);
                }
                Callback retryCallback = (Callback) ((Lambda) objNextSlotRetry);
                // KeyEventContext takes its callbacks by position, so this argument order has to
                // match its constructor.
                ScreenLayout.tvScreen(value1, value2, exoPlayerAdapter, new KeyEventContext(keyEventProcessor, keyEventProcessor2, keyEventProcessor3, callback2, keyEventProcessor4, keyEventProcessor5, callback3, channelActions, menuCallback, clickCallback, callback4, retryCallback), composer, stability);
                composer.end(false);
            } else {
                composer.startReplaceableGroup(-1055238910);
                // The back handler is on only when z2 is true, meaning a phone in landscape. In
                // portrait it is passed false.
                boolean zChangedInstance13 = composer.changedInstance(this) | composer.changedBoolean(z2);
                Object objNextSlot21 = composer.nextSlot();
                if (zChangedInstance13 || objNextSlot21 == emptyMarker) {
                    objNextSlot21 = new ChannelLambda(this, z2, (byte) 0);
                    composer.updateValue(objNextSlot21);
                }
                ComposeUtils.backHandler(z2, (Callback) objNextSlot21, composer, 0);
                UiState value12 = (UiState) uiState.getValue();
                PlayerState value22 = (PlayerState) playerState.getValue();
                ExoPlayerAdapter exoPlayerAdapter2 = this.getViewModel().connectionManager.player;
                boolean zChangedInstance14 = composer.changedInstance(this.getViewModel());
                Object objNextSlot22 = composer.nextSlot();
                if (zChangedInstance14 || objNextSlot22 == emptyMarker) {
                    objNextSlot22 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "select", "select(Lcom/alnedex/data/Channel;)V", 0, (byte) 4);
                    composer.updateValue(objNextSlot22);
                }
                KeyEventProcessor keyEventProcessor6 = (KeyEventProcessor) ((Lambda) objNextSlot22);
                boolean zChangedInstance15 = composer.changedInstance(this);
                Object objNextSlot23 = composer.nextSlot();
                if (zChangedInstance15 || objNextSlot23 == emptyMarker) {
                    objNextSlot23 = new ClickLambda(this, (byte) 0);
                    composer.updateValue(objNextSlot23);
                }
                Callback callback5 = (Callback) objNextSlot23;
                boolean zChangedInstance16 = composer.changedInstance(this);
                Object objNextSlot24 = composer.nextSlot();
                if (zChangedInstance16 || objNextSlot24 == emptyMarker) {
                    objNextSlot24 = new ClickLambda(this, (byte) 1);
                    composer.updateValue(objNextSlot24);
                }
                Callback callback6 = (Callback) objNextSlot24;
                boolean zChangedInstance17 = composer.changedInstance(this.getViewModel().connectionManager);
                Object objNextSlot25 = composer.nextSlot();
                if (zChangedInstance17 || objNextSlot25 == emptyMarker) {
                    objNextSlot25 = new ReflectiveFunction(0, this.getViewModel().connectionManager, PlayerController.class, "togglePause", "togglePause()V", 0, (byte) 6);
                    composer.updateValue(objNextSlot25);
                }
                Callback callback7 = (Callback) ((Lambda) objNextSlot25);
                boolean zChangedInstance18 = composer.changedInstance(this);
                Object objNextSlot26 = composer.nextSlot();
                if (zChangedInstance18 || objNextSlot26 == emptyMarker) {
                    objNextSlot26 = new ActionLambda(this, (byte) 0);
                    composer.updateValue(objNextSlot26);
                }
                KeyEventProcessor keyEventProcessor7 = (KeyEventProcessor) objNextSlot26;
                boolean zChangedInstance19 = composer.changedInstance(this.getViewModel());
                Object objNextSlot27 = composer.nextSlot();
                if (zChangedInstance19 || objNextSlot27 == emptyMarker) {
                    objNextSlot27 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "setCategory", "setCategory(Lcom/alnedex/CategoryKey;)V", 0, (byte) 5);
                    composer.updateValue(objNextSlot27);
                }
                KeyEventProcessor keyEventProcessor8 = (KeyEventProcessor) ((Lambda) objNextSlot27);
                boolean zChangedInstance20 = composer.changedInstance(this.getViewModel());
                Object objNextSlot28 = composer.nextSlot();
                if (zChangedInstance20 || objNextSlot28 == emptyMarker) {
                    objNextSlot28 = new FunctionReference(1, this.getViewModel(), ServerSelectionViewModel.class, "setSearch", "setSearch(Ljava/lang/String;)V", 0, (byte) 6);
                    composer.updateValue(objNextSlot28);
                }
                KeyEventProcessor keyEventProcessor9 = (KeyEventProcessor) ((Lambda) objNextSlot28);
                boolean zChangedInstance21 = composer.changedInstance(this) | composer.changedBoolean(z2);
                Object objNextSlot29 = composer.nextSlot();
                if (zChangedInstance21 || objNextSlot29 == emptyMarker) {
                    objNextSlot29 = new ChannelLambda(this, z2, (byte) 1);
                    composer.updateValue(objNextSlot29);
                }
                Callback callback8 = (Callback) objNextSlot29;
                Callback pipCallback;
                // PiP needs API 26, so below that phoneScreen receives a null PiP callback. Each
                // branch has its own keyed group.
                if (Build.VERSION.SDK_INT >= 26) {
                    composer.startReplaceableGroup(-1054525786);
                    boolean zChangedInstance22 = composer.changedInstance(this);
                    Object objNextSlot30 = composer.nextSlot();
                    if (zChangedInstance22 || objNextSlot30 == emptyMarker) {
                        objNextSlot30 = new ClickLambda(this, (byte) 2);
                        composer.updateValue(objNextSlot30);
                    }
                    pipCallback = (Callback) objNextSlot30;
                    composer.end(false);
                } else {
                    composer.startReplaceableGroup(-1054505265);
                    composer.end(false);
                    pipCallback = null;
                }
                boolean zChangedInstance23 = composer.changedInstance(this.getViewModel().connectionManager);
                Object objNextSlot31 = composer.nextSlot();
                if (zChangedInstance23 || objNextSlot31 == emptyMarker) {
                    // Bound to the connection manager, like togglePause, and keyed on that object.
                    objNextSlot31 = new FunctionReference(1, this.getViewModel().connectionManager, PlayerController.class, "setQuality", "setQuality(Ljava/lang/Integer;)V", 0, (byte) 7);
                    composer.updateValue(objNextSlot31);
                }
                KeyEventProcessor keyEventProcessor10 = (KeyEventProcessor) ((Lambda) objNextSlot31);
                boolean zChangedState6 = composer.changedState(screenLayout);
                Object objNextSlot32 = composer.nextSlot();
                if (zChangedState6 || objNextSlot32 == emptyMarker) {
                    objNextSlot32 = new ParamLambda(screenLayout, (byte) 7);
                    composer.updateValue(objNextSlot32);
                }
                Callback callback9 = (Callback) objNextSlot32;
                boolean zChangedInstanceRetry2 = composer.changedInstance(this.getViewModel());
                Object objNextSlotRetry2 = composer.nextSlot();
                if (zChangedInstanceRetry2 || objNextSlotRetry2 == emptyMarker) {
                    objNextSlotRetry2 = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "retryCatalogNow", "retryCatalogNow()V", 0, (byte) 7);
                    composer.updateValue(objNextSlotRetry2);
                }
                Callback retryCallback2 = (Callback) ((Lambda) objNextSlotRetry2);
                // ContentSlots is positional as well. pipCallback may be null here.
                ContentSlots contentSlots = new ContentSlots(keyEventProcessor6, callback5, callback6, callback7, keyEventProcessor7, keyEventProcessor8, keyEventProcessor9, callback8, pipCallback, keyEventProcessor10, callback9, channelActions, menuCallback, clickCallback, retryCallback2);
                ComposeUtils.phoneScreen(value12, value22, exoPlayerAdapter2, z2, contentSlots, composer, stability);
                composer.end(false);
            }
            // From here on the code runs for both TV and phone: it builds the menu callbacks,
            // shows the active menu panel, then the splash overlay, then at most one dialog.
            boolean zChangedInstance24 = composer.changedInstance(this) | composer.changedState(screenLayout);
            Object objNextSlot33 = composer.nextSlot();
            if (zChangedInstance24 || objNextSlot33 == emptyMarker) {
                objNextSlot33 = new StateLambda(this, screenLayout, (byte) 22);
                composer.updateValue(objNextSlot33);
            }
            SuspendFunction2 suspendFunction2 = (SuspendFunction2) objNextSlot33;
            boolean zChangedInstance25 = composer.changedInstance(this.getViewModel());
            Object objNextSlot34 = composer.nextSlot();
            if (zChangedInstance25 || objNextSlot34 == emptyMarker) {
                objNextSlot34 = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "clearLoginError", "clearLoginError()V", 0, (byte) 12);
                composer.updateValue(objNextSlot34);
            }
            Callback clearLoginErrorCallback = (Callback) ((Lambda) objNextSlot34);
            boolean zChangedInstance26 = composer.changedInstance(this.getViewModel());
            Object objNextSlot35 = composer.nextSlot();
            if (zChangedInstance26 || objNextSlot35 == emptyMarker) {
                objNextSlot35 = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "logout", "logout()V", 0, (byte) 13);
                composer.updateValue(objNextSlot35);
            }
            Callback logoutCallback = (Callback) ((Lambda) objNextSlot35);
            Object objNextSlot36 = composer.nextSlot();
            if (objNextSlot36 == emptyMarker) {
                // Remembered once with no keys, because it captures nothing from this activity.
                objNextSlot36 = new NoopLambda((byte) 20);
                composer.updateValue(objNextSlot36);
            }
            KeyEventProcessor function0 = (KeyEventProcessor) objNextSlot36;
            boolean zChangedInstance27 = composer.changedInstance(this);
            Object objNextSlot37 = composer.nextSlot();
            if (zChangedInstance27 || objNextSlot37 == emptyMarker) {
                objNextSlot37 = new ActionLambda(this, (byte) 1);
                composer.updateValue(objNextSlot37);
            }
            KeyEventProcessor function02 = (KeyEventProcessor) objNextSlot37;
            boolean zChangedInstance28 = composer.changedInstance(this);
            Object objNextSlot38 = composer.nextSlot();
            if (zChangedInstance28 || objNextSlot38 == emptyMarker) {
                objNextSlot38 = new ActionLambda(this, (byte) 2);
                composer.updateValue(objNextSlot38);
            }
            KeyEventProcessor function03 = (KeyEventProcessor) objNextSlot38;
            boolean zChangedInstance29 = composer.changedInstance(this);
            Object objNextSlot39 = composer.nextSlot();
            if (zChangedInstance29 || objNextSlot39 == emptyMarker) {
                objNextSlot39 = new ActionLambda(this, (byte) 3);
                composer.updateValue(objNextSlot39);
            }
            KeyEventProcessor function04 = (KeyEventProcessor) objNextSlot39;
            boolean zChangedInstance30 = composer.changedInstance(this);
            Object objNextSlot40 = composer.nextSlot();
            if (zChangedInstance30 || objNextSlot40 == emptyMarker) {
                objNextSlot40 = new ActionLambda(this, (byte) 4);
                composer.updateValue(objNextSlot40);
            }
            KeyEventProcessor function05 = (KeyEventProcessor) objNextSlot40;
            boolean zChangedInstance31 = composer.changedInstance(this);
            Object objNextSlot41 = composer.nextSlot();
            if (zChangedInstance31 || objNextSlot41 == emptyMarker) {
                objNextSlot41 = new ClickLambda(this, (byte) 3);
                composer.updateValue(objNextSlot41);
            }
            Callback function06 = (Callback) objNextSlot41;
            // MenuCallbacks is shared by the loading panel and the language picker below. Its
            // argument order matches its constructor.
            MenuCallbacks menuCallbacks = new MenuCallbacks(suspendFunction2, clearLoginErrorCallback, logoutCallback, function0, function02, function03, function04, function05, function06, clickCallback);
            // The saved menu state picks the panel. Ordinal 0 shows nothing. Ordinal 1 shows the
            // loading panel, or runs an effect instead when errorMessage is set. Ordinal 2 shows
            // the language picker.
            int ordinal = ((MenuState) screenLayout.getValue()).ordinal();
            if (ordinal == 0) {
                composer.startReplaceableGroup(935862546);
                composer.end(false);
            } else if (ordinal == 1) {
                composer.startReplaceableGroup(935847308);
                // When an errorMessage is present the panel is not drawn. ErrorLambda runs as an
                // effect on the menu state instead.
                if (((UiState) uiState.getValue()).errorMessage == null) {
                    composer.startReplaceableGroup(935847958);
                    UiState value13 = (UiState) uiState.getValue();
                    boolean zIsTv = this.getViewModel().isTvDevice;
                    boolean zChangedState7 = composer.changedState(screenLayout);
                    Object objNextSlot42 = composer.nextSlot();
                    if (zChangedState7 || objNextSlot42 == emptyMarker) {
                        objNextSlot42 = new ParamLambda(screenLayout, (byte) 8);
                        composer.updateValue(objNextSlot42);
                    }
                    BitUtils.showLoadingPanel(value13, zIsTv, menuCallbacks, (Callback) objNextSlot42, composer, stability);
                    composer.end(false);
                } else {
                    composer.startReplaceableGroup(935850935);
                    boolean zChangedState8 = composer.changedState(screenLayout);
                    Object objNextSlot43 = composer.nextSlot();
                    if (zChangedState8 || objNextSlot43 == emptyMarker) {
                        objNextSlot43 = new ErrorLambda(screenLayout, null, (byte) 1);
                        composer.updateValue(objNextSlot43);
                    }
                    // Keyed on unit, so it runs once each time this group enters the composition.
                    ComposeEffects.runEffect((SuspendFunction2) objNextSlot43, composer, unit);
                    composer.end(false);
                }
                composer.end(false);
            } else if (ordinal == 2) {
                composer.startReplaceableGroup(935853433);
                UiState value14 = (UiState) uiState.getValue();
                // Reads the first application locale. A null locale or language falls back to bn,
                // the same default that onCreate sets.
                Locale locale = LocaleManager.getApplicationLocales().impl.locales.get(0);
                String str;
                if (locale == null || (str = locale.getLanguage()) == null) {
                    str = "bn";
                }
                boolean zIsTv2 = this.getViewModel().isTvDevice;
                boolean zChangedState9 = composer.changedState(screenLayout);
                Object objNextSlot44 = composer.nextSlot();
                if (zChangedState9 || objNextSlot44 == emptyMarker) {
                    objNextSlot44 = new ParamLambda(screenLayout, (byte) 9);
                    composer.updateValue(objNextSlot44);
                }
                BitUtils.showLanguagePicker(value14, str, zIsTv2, menuCallbacks, (Callback) objNextSlot44, composer, stability);
                composer.end(false);
            } else {
                composer.startReplaceableGroup(935846405);
                composer.end(false);
                // Reached only if MenuState has a constant beyond the three ordinals handled
                // above.
                Diagnostics.noWhenBranchMatched();
                return;
            }
            // Splash overlay stays until the splash delay is over
            AppScaffold.showPanel(!((Boolean) mutableStateMutableStateOf$default.getValue()), null, ScaffoldDefaults.DEFAULT_COLORS, AnimationSpecs.fadeOut(ComposeUtils.tween(300, null, 6), 2), null, ContentColors.DEFAULT, composer, 199680, 18);
            // While the splash is showing, all dialogs are skipped. The restart group is still
            // closed before returning.
            if (!((Boolean) mutableStateMutableStateOf$default.getValue())) {
                RecomposeScope recomposeScopeEndRestartGroup2 = composer.endRestartGroup();
                if (recomposeScopeEndRestartGroup2 != null) {
                    recomposeScopeEndRestartGroup2.block = new RecomposeBlock(this, i, (byte) 0);
                    return;
                }
                return;
            }
            // At most one dialog is shown, in this order of priority: update, signed-out notice,
            // popup. For example, with both an update and a popup pending, only the update dialog
            // appears until it is dismissed.
            UpdateInfo updateInfo = ((UiState) uiState.getValue()).update;
            PopupInfo popupInfo = ((UiState) uiState.getValue()).popup;
            if (updateInfo != null) {
                composer.startReplaceableGroup(935874977);
                boolean updateRequired = ((UiState) uiState.getValue()).updateRequired;
                // Rebuilt when the activity, the UpdateInfo object or the remembered scope
                // changes, so a new update offer gets a fresh callback.
                boolean zChangedInstance32 = composer.changedInstance(this) | composer.changedInstance(updateInfo) | composer.changedInstance(scope);
                Object objNextSlot45 = composer.nextSlot();
                if (zChangedInstance32 || objNextSlot45 == emptyMarker) {
                    objNextSlot45 = new UpdateLambda(this, updateInfo, scope, (byte) 9);
                    composer.updateValue(objNextSlot45);
                }
                Callback updateCallback = (Callback) objNextSlot45;
                boolean zChangedInstanceUpdate = composer.changedInstance(this.getViewModel());
                Object objNextSlotUpdate = composer.nextSlot();
                if (zChangedInstanceUpdate || objNextSlotUpdate == emptyMarker) {
                    objNextSlotUpdate = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "dismissUpdate", "dismissUpdate()V", 0, (byte) 8);
                    composer.updateValue(objNextSlotUpdate);
                }
                BitUtils.showUpdateDialog(updateInfo, updateRequired, updateCallback, (Callback) ((Lambda) objNextSlotUpdate), composer, 0);
                composer.end(false);
            } else if (((UiState) uiState.getValue()).signedOutElsewhere) {
                composer.startReplaceableGroup(935882732);
                String message = ResourceUtils.getString(R.string.msg_signed_out_other_device, composer);
                boolean zChangedInstanceNotice = composer.changedInstance(this.getViewModel());
                Object objNextSlotNotice = composer.nextSlot();
                if (zChangedInstanceNotice || objNextSlotNotice == emptyMarker) {
                    objNextSlotNotice = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "dismissSignedOutNotice", "dismissSignedOutNotice()V", 0, (byte) 9);
                    composer.updateValue(objNextSlotNotice);
                }
                BitUtils.showSignedOutNotice(message, (Callback) ((Lambda) objNextSlotNotice), composer, 0);
                composer.end(false);
            } else if (popupInfo != null && ((MenuState) screenLayout.getValue()) == MenuState.None && !(((PlayerState) playerState.getValue()).status instanceof ErrorStatus) && !(((PlayerState) playerState.getValue()).status instanceof StoppedStatus)) {
                composer.startReplaceableGroup(935890322);
                boolean zChangedInstance33 = composer.changedInstance(this);
                Object objNextSlot46 = composer.nextSlot();
                if (zChangedInstance33 || objNextSlot46 == emptyMarker) {
                    // Links in the popup go through openUrl on this activity, which acts only on
                    // http and https.
                    objNextSlot46 = new FunctionReference(1, this, MainActivity.class, "openUrl", "openUrl(Ljava/lang/String;)V", 0, (byte) 8);
                    composer.updateValue(objNextSlot46);
                }
                KeyEventProcessor keyEventProcessor11 = (KeyEventProcessor) ((Lambda) objNextSlot46);
                boolean zChangedInstance34 = composer.changedInstance(this.getViewModel());
                Object objNextSlot47 = composer.nextSlot();
                if (zChangedInstance34 || objNextSlot47 == emptyMarker) {
                    objNextSlot47 = new ReflectiveFunction(0, this.getViewModel(), ServerSelectionViewModel.class, "dismissPopup", "dismissPopup()V", 0, (byte) 10);
                    composer.updateValue(objNextSlot47);
                }
                BitUtils.showPopup(popupInfo, keyEventProcessor11, (Callback) ((Lambda) objNextSlot47), composer, 0);
                composer.end(false);
            } else {
                // An empty group keeps the no-dialog case keyed like the other branches.
                composer.startReplaceableGroup(-1052095820);
                composer.end(false);
            }
        } else {
            // On a skipped pass, the previous output of this group is kept unchanged.
            composer.skipToGroupEnd();
        }
        // On a normal exit, the restart block lets the runtime call Content again with the same i
        // when the state it read changes.
        RecomposeScope recomposeScopeEndRestartGroup3 = composer.endRestartGroup();
        if (recomposeScopeEndRestartGroup3 != null) {
            recomposeScopeEndRestartGroup3.block = new RecomposeBlock(this, i, (byte) 1);
        }
    }

    /**
     * Each call goes through the lazy delegate. The first call gets the view model from the
     * producers, and later calls return that same instance.
     */
    public final ServerSelectionViewModel getViewModel() {
        return (ServerSelectionViewModel) this.viewModelDelegate.getValue();
    }

    // Opens the channel from an eflixtv://channel/<id> link or an https link with a "ch" parameter
    public final void handleIntent(Intent intent) {
        String queryParameter;
        // A null intent or one without data is ignored, which covers a plain launcher start.
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        // The custom scheme with host channel takes the channel name from the last path segment;
        // for the path /a/Sports that is Sports. An https link takes the ch query parameter
        // instead, and any other scheme gives null.
        if (KeyEventUtils.equalsSafe(data.getScheme(), "eflixtv") && KeyEventUtils.equalsSafe(data.getHost(), "channel")) {
            queryParameter = data.getLastPathSegment();
        } else if (KeyEventUtils.equalsSafe(data.getScheme(), "https")) {
            queryParameter = data.getQueryParameter("ch");
        } else {
            queryParameter = null;
        }
        ServerSelectionViewModel viewModel = getViewModel();
        // Names that are null, empty or only whitespace stop here, and the view model is not
        // touched.
        if (queryParameter == null || StringsKt.isBlank(queryParameter)) {
            return;
        }
        Channel channel = null;
        // Matches the exact Channel.name against the name from the link. If names repeat, the
        // first match wins.
        ArrayList channels = ((UiState) viewModel.uiState.getValue()).getChannels();
        for (Object item : channels) {
            if (KeyEventUtils.equalsSafe(((Channel) item).name, queryParameter)) {
                channel = (Channel) item;
                break;
            }
        }
        // The name is stored as pendingServer when no channel matches or when the view model has
        // not prefetched yet; a matched channel connects at once only after prefetch. For example,
        // a link at a cold start, before the channel list has loaded, is stored rather than
        // dropped.
        if (channel == null || !viewModel.hasPrefetched) {
            viewModel.pendingServer = queryParameter;
        } else {
            viewModel.connectTo(channel);
        }
    }

    /**
     * Acts only on the http and https schemes; any other scheme is ignored without notice.
     */
    public final void openUrl(String str) {
        Uri uri = Uri.parse(str);
        uri.getClass();
        // The scheme is compared with equalsSafe, so a URI with no scheme matches neither value
        // and nothing is started.
        if (KeyEventUtils.equalsSafe(uri.getScheme(), "https") || KeyEventUtils.equalsSafe(uri.getScheme(), "http")) {
            try {
                // A failure of startActivity, such as no app able to handle the VIEW action, is
                // caught and dropped.
                startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (Throwable ignored) {
            }
        }
    }
}
