/*
 * Stand-ins for Compose's legacy text input, as the text-field bodies call it: the
 * platform input session and its request (PlatformInputSession, InputMethodRequest,
 * InputMethodManagerImpl, LocalToScreenFunction, TextInputNode, RequestInitializer), the adapter that
 * publishes the running request (InputServiceAdapter) with its stylus handwriting block
 * (LaunchBlock), the text field's state and input service with the snapshot flow that drives them,
 * and the text layout pieces that bring the selection into view.
 */
package unnamed

import android.graphics.Matrix
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlin.coroutines.Continuation
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

interface PlatformInputSession {
    val view: View

    /** Runs the input method for request until the caller is cancelled; it never returns normally. */
    fun startInputMethod(request: InputMethodRequest, cont: Continuation<Any?>): Any?
}

interface TextInputNode {
    fun localToScreen(matrix: Matrix)
}

class LocalToScreenFunction(val node: TextInputNode) : (Matrix) -> Unit {
    override fun invoke(matrix: Matrix) = node.localToScreen(matrix)
}

class InputMethodManagerImpl(val view: View) {
    fun startStylusHandwriting() {
        if (Build.VERSION.SDK_INT >= 33) view.context.getSystemService(InputMethodManager::class.java)?.startStylusHandwriting(view)
    }
}

class InputMethodRequest(val view: View, val localToScreen: (Matrix) -> Unit, val inputMethodManager: InputMethodManagerImpl)

interface RequestInitializer : (InputMethodRequest) -> Unit

object StylusSupport {
    val isHandwritingSupported get() = Build.VERSION.SDK_INT >= 34
}

class InputServiceAdapter {
    var currentRequest: InputMethodRequest? = null
    val stylusHandwritingTrigger = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}

/** Starts stylus handwriting each time the adapter's trigger fires. */
class LaunchBlock(val adapter: InputServiceAdapter, val inputMethodManager: InputMethodManagerImpl, completion: Continuation<Any?>?, val kind: Byte) : SuspendBlock() {
    override suspend fun run(receiver: Any?) = adapter.stylusHandwritingTrigger.collect { inputMethodManager.startStylusHandwriting() }
}

class TextStyleSpec(val fontSize: Float)
class DensitySpec(val density: Float)
interface FontResolver
class LayoutOptions
class TextDelegate(val style: TextStyleSpec, val density: DensitySpec, val fontResolver: FontResolver, val layoutOptions: LayoutOptions)

class TextFieldStateHolder(val textDelegate: TextDelegate) {
    var hasFocus = false
    var inputSession: InputService? = null
}

interface WritableState : ReadableValue<Boolean>
class ImeSettings
class InputSessionOptions

/** The platform text input service: which field it serves now, with what options. */
class InputService {
    var field: TextFieldStateHolder? = null
    var options: InputSessionOptions? = null

    fun startInput(state: TextFieldStateHolder, options: InputSessionOptions) {
        field = state
        this.options = options
        state.inputSession = this
    }

    fun stopInput(state: TextFieldStateHolder) {
        if (field === state) field = null
    }
}

object InputSessionHelpers {
    fun endInputSession(state: TextFieldStateHolder) {
        state.inputSession?.stopInput(state)
        state.inputSession = null
    }
}

class ValueReader(val state: WritableState, val kind: Byte) : () -> Any? {
    override fun invoke(): Any? = state.value
}

/** Starts the input session while the field is writable and focused, and ends it otherwise. */
class InputSessionCollector(
    val state: TextFieldStateHolder,
    val inputService: InputService,
    val imeSettings: ImeSettings,
    val options: InputSessionOptions,
    val kind: Byte
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value == true && state.hasFocus) inputService.startInput(state, options) else InputSessionHelpers.endInputSession(state)
    }
}

object SnapshotHelpers {
    /** The block's value now and after each state change that alters it. */
    fun snapshotFlow(block: () -> Any?): Flow<Any?> = callbackFlow {
        val observer: (Any) -> Unit = { trySend(Unit) }
        StateObservers.add(observer)
        trySend(Unit)
        awaitClose { StateObservers.remove(observer) }
    }.conflate().map { block() }.distinctUntilChanged()
}

class BoundsRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

interface BringIntoViewHandle {
    fun bringIntoView(rect: BoundsRect, cont: Continuation<Any?>): Any?
}

class EditorValue(val text: String, val selection: Long)

object TextRangeHelpers {
    /** The larger end of a text range packed as start in the high and end in the low 32 bits. */
    fun max(range: Long): Int = max((range shr 32).toInt(), range.toInt())
}

interface OffsetMapper {
    fun originalToTransformed(offset: Int): Int
}

class AnnotatedText(val text: String)
class TextLayoutInput(val text: AnnotatedText, val style: TextStyleSpec, val density: DensitySpec)

/** A one-line layout in which every character takes the same advance. */
class TextLayout(val layoutInput: TextLayoutInput) {
    private val advance get() = layoutInput.style.fontSize * layoutInput.density.density * 0.6f
    private val height get() = layoutInput.style.fontSize * layoutInput.density.density * 1.2f

    fun getBoundingBox(offset: Int) = BoundsRect(offset * advance, 0f, (offset + 1) * advance, height)
}

class LayoutResultProxy(val layoutResult: TextLayout)

object TextSizing {
    /** The size of one line of default text, packed as width in the high and height in the low 32 bits. */
    fun computeDefaultSize(style: TextStyleSpec, density: DensitySpec, resolver: FontResolver, options: LayoutOptions): Long {
        val lineHeight = ceil(style.fontSize * density.density * 1.2f).toLong()
        val width = ceil(style.fontSize * density.density * 0.6f).toLong()
        return (width shl 32) or lineHeight
    }
}
