/*
 * Passes 0 and delayMs to a call on timer.k, in reverse order when reversed is set.
 */
package unnamed

class TimedToggleJob(
    private val reversed: Boolean,
    private val timer: gh,
    private val delayMs: Long
) {
    suspend fun run() {
        val n = timer.k
        if (!reversed) n.a(0L, delayMs) else n.a(delayMs, 0L)
    }
}
