/*
 * Stand-ins for Compose runtime state: ReadableValue is State, MutableValue is MutableState,
 * and ObservableState, the ValueHolder that mutableStateOf gives, holds its value and tells the
 * registered observers of each change.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

interface ReadableValue<T> {
    val value: T
}

interface MutableValue<T> : ReadableValue<T> {
    override var value: T
}

interface ValueHolder<T> : MutableValue<T>

open class ObservableState<T>(initial: T) : ValueHolder<T> {
    @Volatile private var current = initial
    override var value: T
        get() = current
        set(value) {
            if (current != value) {
                current = value
                StateObservers.changed(this)
            }
        }
}

/** The observers told of every state change (Compose's snapshot apply observers). */
object StateObservers {
    private val observers = CopyOnWriteArrayList<(Any) -> Unit>()
    fun add(observer: (Any) -> Unit) = observers.add(observer)
    fun remove(observer: (Any) -> Unit) = observers.remove(observer)
    fun changed(state: Any) = observers.forEach { it(state) }
}
