/*
 * Holds nine coroutine bodies in one suspend-lambda class, chosen by kind: starting a platform
 * text input session, posting login and channel forms over HTTP, collecting text field state into
 * an input service, bringing the cursor into view, running a node animation, repeating work on a
 * lifecycle, and waiting for tap gestures. invoke casts its two arguments, has create copy the
 * captured values into a fresh instance of the same kind, and runs invokeSuspend on that instance
 * with Unit. Each body has a single resume point marked by started: it sets started before the
 * call that may suspend and, when resumed, takes the other branch. Values a body needs after
 * resuming are saved in the mutable slots receiver, firstArg and secondArg before it suspends.
 */
package unnamed

import android.os.Build
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Every constructor passes arity 2 to the base class, matching Function2, whose arguments are a
 * scope and a continuation.
 */
class SessionSuspendLambda : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    /**
     * False until a body reaches its suspending call; afterwards a re-entered invokeSuspend takes
     * the resume branch instead of starting over.
     */
    var started: Boolean = false
    /**
     * Selects the body that create and invokeSuspend run; any value other than 0 to 7 falls into
     * the gesture body of kind 8.
     */
    val kind: Byte
    /**
     * Mutable, like firstArg and secondArg, because bodies overwrite these slots with saved locals
     * or clear them before suspending; for kinds 0, 2, 7 and 8, create fills receiver with the
     * coroutine scope.
     */
    var receiver: Any? = null
    var firstArg: Any? = null
    var secondArg: Any? = null
    /**
     * thirdArg and fourthArg are set only by the constructors and never change.
     */
    val thirdArg: Any?
    val fourthArg: Any?

    constructor(
        receiverValue: Any?,
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        id: Continuation<Any?>,
        kind: Byte
    ) : super(2, id) {
        // Used by kinds 3, 4 and 5, which need all five slots including their own receiver value.
        this.kind = kind
        this.receiver = receiverValue
        this.firstArg = first
        this.secondArg = second
        this.thirdArg = third
        this.fourthArg = fourth
    }

    /**
     * Used by kinds 1 and 6; receiver and firstArg start null, and both bodies later fill them
     * with their own saved state.
     */
    constructor(second: Any?, third: Any?, fourth: Any?, id: Continuation<Any?>, kind: Byte) : super(2, id) {
        this.kind = kind
        this.secondArg = second
        this.thirdArg = third
        this.fourthArg = fourth
    }

    /**
     * Used by kinds 0, 7 and 8; receiver starts null and create sets it to the scope afterwards.
     */
    constructor(
        first: Any?,
        callback: Function1<*, *>?,
        third: Any?,
        fourth: Any?,
        id: Continuation<Any?>,
        kind: Byte
    ) : super(2, id) {
        this.kind = kind
        this.firstArg = first
        this.secondArg = callback
        this.thirdArg = third
        this.fourthArg = fourth
    }

    /**
     * Always kind 2, capturing only channel and client, so the first three slots stay free for the
     * body's saved state.
     */
    constructor(channel: String, client: ApiClient, id: Continuation<Any?>) : super(2, id) {
        this.kind = 2
        this.thirdArg = channel
        this.fourthArg = client
    }

    /**
     * p1 must be a CoroutineScope and p2 a Continuation<Any?>, or the casts throw
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope
        val id = p2 as Continuation<Any?>
        return when (kind.toInt()) {
            // The kind 0 body either suspends or throws, so returning the suspended marker here
            // matches every normal exit.
            0 -> {
                (create(id, scope) as SessionSuspendLambda).invokeSuspend(Unit)
                COROUTINE_SUSPENDED
            }
            else -> (create(id, scope) as SessionSuspendLambda).invokeSuspend(Unit)
        }
    }

    /**
     * Builds a new instance bound to continuation id with the same kind and copies of the captured
     * slots; p1 is the scope and is kept as receiver only by kinds whose bodies read it back as a
     * CoroutineScope.
     */
    override fun create(id: Continuation<Any?>, p1: Any?): Continuation<Any?> {
        return when (kind.toInt()) {
            0 -> {
                val lambda = SessionSuspendLambda(
                    firstArg as PlatformInputSession,
                    secondArg as RequestInitializer?,
                    thirdArg as InputServiceAdapter,
                    fourthArg as TextInputNode,
                    id, 0.toByte()
                )
                lambda.receiver = p1
                lambda
            }
            // Kind 1 has no receiver; its username, password and client travel in the second to
            // fourth slots.
            1 -> SessionSuspendLambda(
                secondArg as String,
                thirdArg as String,
                fourthArg as ApiClient,
                id, 1.toByte()
            )
            2 -> {
                val lambda = SessionSuspendLambda(thirdArg as String, fourthArg as ApiClient, id)
                lambda.receiver = p1
                lambda
            }
            // Kinds 3 to 5 carry their own receiver value, so p1 is ignored.
            3 -> SessionSuspendLambda(
                receiver as TextFieldStateHolder,
                firstArg as WritableState,
                secondArg as InputService,
                thirdArg as ImeSettings,
                fourthArg as InputSessionOptions,
                id, 3.toByte()
            )
            4 -> SessionSuspendLambda(
                receiver as BringIntoViewHandle,
                firstArg as EditorValue,
                secondArg as TextFieldStateHolder,
                thirdArg as LayoutResultProxy,
                fourthArg as OffsetMapper,
                id, 4.toByte()
            )
            5 -> SessionSuspendLambda(
                receiver as NodeTarget,
                firstArg as ModifierConfig,
                secondArg as MotionSpec,
                thirdArg as AnimationHost,
                fourthArg as CompletionListener?,
                id, 5.toByte()
            )
            // Kind 6 also ignores p1; its scope travels in thirdArg instead.
            6 -> SessionSuspendLambda(
                secondArg as Lifecycle,
                thirdArg as CoroutineScope,
                fourthArg as LaunchBlock,
                id, 6.toByte()
            )
            7 -> {
                val lambda = SessionSuspendLambda(
                    firstArg as PointerScope,
                    secondArg as TapCallback?,
                    thirdArg as PressListener,
                    fourthArg as PressScope,
                    id, 7.toByte()
                )
                lambda.receiver = p1
                lambda
            }
            else -> {
                val lambda = SessionSuspendLambda(
                    firstArg as PointerScope,
                    secondArg as OffsetCallback?,
                    thirdArg as PressHandler,
                    fourthArg as OffsetCallback?,
                    id, 8.toByte()
                )
                lambda.receiver = p1
                lambda
            }
        }
    }

    /**
     * obj is the value the continuation was resumed with; each kind rethrows a failure in it, and
     * only kinds 1, 2 and 5 read its value.
     */
    override fun invokeSuspend(obj: Any): Any? {
        val networkError: Any? = ApiNetworkError.INSTANCE
        val unauthorized: Any? = ApiUnauthorized.INSTANCE
        val accessDenied: Any? = ApiAccessDenied.INSTANCE
        // A var because kinds 1 and 2 restore it from a saved slot after resuming.
        var deviceIdKey: String = "device_id"
        val unit: Any = Unit
        val suspended: Any? = COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                val adapter = thirdArg as InputServiceAdapter
                val session = firstArg as PlatformInputSession
                var failure: Throwable
                if (started) {
                    // startInputMethod never returns normally: a failure it was resumed with is
                    // rethrown, anything else is reported as NothingValueException
                    try {
                        ResultHelpers.throwOnFailure(obj)
                        throw NothingValueException()
                    } catch (th: Throwable) {
                        failure = th
                    }
                } else {
                    val scope = receiver as CoroutineScope
                    val view: View = session.view
                    val inputMethodManager = InputMethodManagerImpl(view)
                    // The request is built around the session's view, a mapping from the text
                    // node's local coordinates to the screen, and the input method manager.
                    val request = InputMethodRequest(
                        session.view,
                        LocalToScreenFunction(fourthArg as TextInputNode),
                        inputMethodManager
                    )
                    // When handwriting is supported, an extra child coroutine is launched in the
                    // scope with the adapter and input method manager.
                    if (StylusSupport.isHandwritingSupported) {
                        LaunchHelpers.launch(scope, null, LaunchBlock(adapter, inputMethodManager, null, 1.toByte()), 3)
                    }
                    val initializer = secondArg as RequestInitializer?
                    initializer?.invoke(request)
                    // Published on the adapter while the session runs; the code after the try
                    // clears it again whenever the session ends with a throwable.
                    adapter.currentRequest = request
                    try {
                        // receiver is cleared and started is set before the call, so a resumption
                        // enters the branch above rather than building a second request.
                        receiver = null
                        started = true
                        session.startInputMethod(request, this)
                        return suspended
                    } catch (th: Throwable) {
                        failure = th
                    }
                }
                // Reached with any throwable, including the one produced on resumption, so
                // currentRequest never outlives the session.
                adapter.currentRequest = null
                throw failure
            }
            1 -> {
                val apiClient = fourthArg as ApiClient
                val form: MultiBuilder
                val deviceId: Any?
                if (started) {
                    // Resumed after getDeviceId suspended: the key and the partly filled form come
                    // back from the slots, and obj is the device id.
                    deviceIdKey = firstArg as String
                    form = receiver as MultiBuilder
                    ResultHelpers.throwOnFailure(obj)
                    deviceId = obj
                } else {
                    // A new form receives username and password first, then the device id and
                    // device name below.
                    form = MultiBuilder()
                    form.add("username", secondArg as String)
                    form.add("password", thirdArg as String)
                    val provider = apiClient.deviceIdProvider as DeviceIdProvider
                    // Form and key are saved before getDeviceId may suspend, because locals do not
                    // survive the suspension.
                    receiver = form
                    firstArg = deviceIdKey
                    started = true
                    deviceId = provider.getDeviceId(this)
                    if (deviceId == suspended) {
                        return suspended
                    }
                }
                form.add(deviceIdKey, deviceId as String)
                // The device name is manufacturer and model joined by a space, then trimmed.
                form.add("device_name", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                val body = form.build()
                val builder = RequestBuilder()
                builder.url(apiClient.baseUrl as String + "/login")
                builder.method("POST", body)
                val request = builder.build()
                // These client error statuses still have their body decoded as LoginResponse.
                val parsedStatuses: Set<*> = setOf(
                    *arrayOf(
                        Integer(400),
                        Integer(403),
                        Integer(429)
                    )
                )
                try {
                    val client = apiClient.httpClient as HttpClient
                    // The call runs synchronously; response.use closes the response on every
                    // return path.
                    val response = client.newCall(request).execute()
                    response.use {
                        val code = response.code
                        // A 401 is split into accessDenied or unauthorized by
                        // ApiClient.isAccessDenied and its body is never decoded.
                        if (code == 401) {
                            if (ApiClient.isAccessDenied(response)) {
                                return accessDenied
                            }
                            return unauthorized
                        } else if (response.isSuccessful || code == 304 || parsedStatuses.contains(Integer(code))) {
                            // Example: a 429 response is not successful but is in parsedStatuses,
                            // so its body is decoded and wrapped in ApiSuccess; a 500 response
                            // becomes ApiHttpError(500).
                            val parser = apiClient.json as JsonCodec
                            val text = response.body.string()
                            val module = parser.serializersModule
                            return ApiSuccess(parser.decodeFromString(LoginResponse.Companion.serializer(), text) as LoginResponse)
                        } else {
                            return ApiHttpError(code)
                        }
                    }
                } catch (e: IOException) {
                    // IOException is caught before the general Exception, so I/O failures map to
                    // networkError and any other exception to ApiHttpError(-1).
                    return networkError
                } catch (e: Exception) {
                    return ApiHttpError(-1)
                }
            }
            2 -> {
                val apiClient = fourthArg as ApiClient
                // For this kind receiver holds the scope set by create, and it is written back
                // unchanged before suspending.
                val scope = receiver as CoroutineScope
                val form: MultiBuilder
                val deviceId: Any?
                if (started) {
                    // Resumption restores key and form from secondArg and firstArg, because
                    // receiver is already taken by the scope.
                    deviceIdKey = secondArg as String
                    form = firstArg as MultiBuilder
                    ResultHelpers.throwOnFailure(obj)
                    deviceId = obj
                } else {
                    form = MultiBuilder()
                    form.add("channel", thirdArg as String)
                    val provider = apiClient.deviceIdProvider as DeviceIdProvider
                    receiver = scope
                    firstArg = form
                    secondArg = deviceIdKey
                    started = true
                    deviceId = provider.getDeviceId(this)
                    if (deviceId == suspended) {
                        return suspended
                    }
                }
                form.add(deviceIdKey, deviceId as String)
                val body = form.build()
                val builder = RequestBuilder()
                builder.url(apiClient.baseUrl as String + "/source")
                builder.method("POST", body)
                val request = builder.build()
                // Every status from 400 to 499 inclusive.
                val clientErrors = (
                    IntProgression.fromClosedRange(
                        400,
                        499,
                        1
                    )
                ).toSet()
                val unauthorizedCode = Integer(401)
                // every 4xx status except 401, whose body is still parsed
                val parsedStatuses = LinkedHashSet<Any?>(MapHelpers.mapCapacity(clientErrors.size))
                // removed lets only the first value equal to 401 be dropped; the range holds it
                // once, so parsedStatuses ends with 99 codes.
                var removed = false
                for (status in clientErrors) {
                    val keep = if (!removed && CommonUtils.areEqual(status, unauthorizedCode)) {
                        removed = true
                        false
                    } else {
                        true
                    }
                    if (keep) {
                        parsedStatuses.add(status)
                    }
                }
                try {
                    val client = apiClient.httpClient as HttpClient
                    val response = client.newCall(request).execute()
                    response.use {
                        val code = response.code
                        if (code == 401) {
                            if (ApiClient.isAccessDenied(response)) {
                                return accessDenied
                            }
                            return unauthorized
                        } else if (response.isSuccessful || code == 304 || parsedStatuses.contains(Integer(code))) {
                            // A decoding failure becomes a ResultFailure here instead of reaching
                            // the outer catch that would return ApiHttpError(-1).
                            val parsed: Any? = try {
                                val parser = apiClient.json as JsonCodec
                                val text = response.body.string()
                                val module = parser.serializersModule
                                parser.decodeFromString(SourceResponse.Companion.serializer(), text) as SourceResponse
                            } catch (th: Throwable) {
                                ResultFailure(th)
                            }
                            val sourceResponse = (if (parsed is ResultFailure) null else parsed) as SourceResponse?
                            return ApiSuccess(if (sourceResponse?.error == null && (sourceResponse == null || !sourceResponse.success)) {
                                // A failed decode, or a response with no error that is not marked
                                // success, is replaced: status 429 gives SourceResponse(2) and any
                                // other status SourceResponse(6), so a 400 with an unreadable body
                                // yields SourceResponse(6); a response with an error or marked
                                // success is passed on as decoded.
                                if (response.code == 429) SourceResponse(2) else SourceResponse(6)
                            } else {
                                sourceResponse
                            })
                        } else {
                            return ApiHttpError(code)
                        }
                    }
                } catch (e: IOException) {
                    return networkError
                } catch (e: Exception) {
                    return ApiHttpError(-1)
                }
            }
            3 -> {
                val state = receiver as TextFieldStateHolder
                if (!started) {
                    try {
                        val writable = firstArg as WritableState
                        // The snapshot flow is built from writable and collected into a collector
                        // holding the state, input service, settings and options.
                        val flow = SnapshotHelpers.snapshotFlow(
                            ValueReader(
                                writable,
                                3.toByte()
                            )
                        )
                        val collector = InputSessionCollector(
                            state,
                            secondArg as InputService,
                            thirdArg as ImeSettings,
                            fourthArg as InputSessionOptions,
                            1.toByte()
                        )
                        started = true
                        if (flow.collect(collector, this) == suspended) {
                            return suspended
                        }
                    } catch (th: Throwable) {
                        // endInputSession runs both when collection throws and when it finishes,
                        // including after a resumption, so the session ends on every exit.
                        InputSessionHelpers.endInputSession(state)
                        throw th
                    }
                }
                InputSessionHelpers.endInputSession(state)
                ResultHelpers.throwOnFailure(obj)
                return unit
            }
            4 -> {
                // Resumed after bringIntoView; nothing remains to do.
                if (started) {
                    ResultHelpers.throwOnFailure(obj)
                    return unit
                }
                val handle = receiver as BringIntoViewHandle
                val value = firstArg as EditorValue
                val delegate = (secondArg as TextFieldStateHolder).textDelegate
                val layoutResult = (thirdArg as LayoutResultProxy).layoutResult
                val offsetMapper = fourthArg as OffsetMapper
                started = true
                // The larger end of the selection is mapped into transformed-text offsets before
                // measuring.
                val transformedEnd = offsetMapper.originalToTransformed(TextRangeHelpers.max(value.selection))
                val bounds: BoundsRect
                // Example: with a three-character layout text and a transformed end of 3, the end
                // is not below the length, so the box of offset 2 is used; an end of 0 on empty
                // text takes the default-size branch.
                if (transformedEnd < layoutResult.layoutInput.text.text.length) {
                    bounds = layoutResult.getBoundingBox(transformedEnd)
                } else if (transformedEnd != 0) {
                    bounds = layoutResult.getBoundingBox(transformedEnd - 1)
                } else {
                    val defaultSize = TextSizing.computeDefaultSize(
                        delegate.style as TextStyleSpec,
                        delegate.density as DensitySpec,
                        delegate.fontResolver as FontResolver,
                        delegate.layoutOptions as LayoutOptions
                    )
                    // Only the low 32 bits of the packed default size are used, as the height of a
                    // rectangle one unit wide at the origin.
                    bounds = BoundsRect(
                        0.0f,
                        0.0f,
                        1.0f,
                        (defaultSize and 0xffffffffL).toInt().toFloat()
                    )
                }
                if (handle.bringIntoView(bounds, this) == suspended) {
                    return suspended
                }
                return unit
            }
            5 -> {
                // Resumed: the animation's result arrives in obj and is returned unchanged.
                if (started) {
                    ResultHelpers.throwOnFailure(obj)
                    return obj
                }
                val target = receiver as NodeTarget
                // The last argument is true only when a completion listener was captured.
                val animation = PendingAnimation(
                    target,
                    (firstArg as ModifierConfig).settings.value,
                    0,
                    target,
                    secondArg as MotionSpec,
                    thirdArg as AnimationHost,
                    fourthArg != null
                )
                started = true
                // Whatever run returns, the suspended marker or a result, is passed straight back.
                return animation.run(this)
            }
            6 -> {
                val lifecycle = secondArg as Lifecycle
                val observerRef: Ref.ObjectRef<Any?>
                val jobRef: Ref.ObjectRef<Any?>
                if (!started) {
                    // A lifecycle that is already destroyed returns at once, without adding an
                    // observer.
                    if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                        return unit
                    }
                    // The holders are saved in receiver and firstArg so both the failure path and
                    // the resume path can reach the job and the observer.
                    jobRef = Ref.ObjectRef<Any?>()
                    observerRef = Ref.ObjectRef<Any?>()
                    try {
                        val scope = thirdArg as CoroutineScope
                        val block = fourthArg as LaunchBlock
                        receiver = jobRef
                        firstArg = observerRef
                        started = true
                        // The body suspends on this cancellable continuation until it is resumed;
                        // the observer receives it together with the start and stop events, scope,
                        // mutex and block.
                        val continuation = CancellableContinuationHandle(1, ContinuationHelpers.intercepted(this))
                        continuation.initCancellability()
                        val startEvent = Lifecycle.Event.ON_START
                        val stopEvent = Lifecycle.Event.ON_STOP
                        val mutex = Mutex()
                        val observer = RepeatingLifecycleObserver(startEvent, jobRef, scope, stopEvent, continuation, mutex, block)
                        observerRef.element = observer
                        // observerRef is filled before registration, so a throw from here on can
                        // still remove the observer.
                        lifecycle.addObserver(observer)
                        if (continuation.getResult() == suspended) {
                            return suspended
                        }
                    } catch (th: Throwable) {
                        (jobRef.element as Job?)?.cancel(null)
                        (observerRef.element as LifecycleObserver?)?.let { lifecycle.removeObserver(it) }
                        throw th
                    }
                } else {
                    // Resumed: the holders are read back from the slots, then the job is cancelled
                    // and the observer removed, just as on failure.
                    observerRef = firstArg as Ref.ObjectRef<Any?>
                    jobRef = receiver as Ref.ObjectRef<Any?>
                }
                (jobRef.element as Job?)?.cancel(null)
                (observerRef.element as LifecycleObserver?)?.let { lifecycle.removeObserver(it) }
                ResultHelpers.throwOnFailure(obj)
                return unit
            }
            7 -> {
                if (!started) {
                    // The scope is captured in the gesture block, which is why receiver can be
                    // cleared before suspending.
                    val scope = receiver as CoroutineScope
                    val pointerScope = firstArg as PointerScope
                    val block = TapGestureBlock(scope, secondArg as TapCallback?, thirdArg as PressListener, fourthArg as PressScope, null)
                    receiver = null
                    started = true
                    // Whether awaitEachGesture finishes at once or the body resumes later, the
                    // result is Unit.
                    if (CommonUtils.awaitEachGesture(pointerScope, block, this) == suspended) {
                        return suspended
                    }
                }
                ResultHelpers.throwOnFailure(obj)
                return unit
            }
            else -> {
                val pointerScope = firstArg as PointerScope
                if (!started) {
                    val scope = receiver as CoroutineScope
                    // pointerScope is wrapped in a PressScope that the block shares.
                    val pressScope = PressScope(pointerScope)
                    val block = TapPressBlock(
                        scope,
                        pressScope,
                        secondArg as OffsetCallback?,
                        thirdArg as PressHandler,
                        fourthArg as OffsetCallback?,
                        null
                    )
                    receiver = null
                    started = true
                    if (CommonUtils.awaitEachGesture(pointerScope, block, this) == suspended) {
                        return suspended
                    }
                }
                ResultHelpers.throwOnFailure(obj)
                return unit
            }
        }
    }
}
