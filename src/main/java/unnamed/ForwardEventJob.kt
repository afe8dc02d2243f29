/*
 * Passes callback, owner, the given scope, key and flag together into one call on wp1.Z.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ForwardEventJob(
    private val owner: fi0,
    private val callback: rb3,
    private val key: Any?,
    private val flag: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        wp1.Z(di0(callback, owner, scope, key, flag, null))
    }
}
