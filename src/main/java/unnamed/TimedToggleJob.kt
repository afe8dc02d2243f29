/*
 * Passes 0 and delayMs to a call on timer.range, in reverse order when reversed is set.
 */
package unnamed

class TimedToggleJob(
    private val reversed: Boolean,
    private val timer: TimedRange,
    private val delayMs: Long
) {
    suspend fun run() {
        val n = timer.range
        if (!reversed) n.set(0L, delayMs) else n.set(delayMs, 0L)
    }
}
