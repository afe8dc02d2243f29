/*
 * Passes callback, owner, the given scope, key and flag together into one coroutineScope call.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class ForwardEventJob(
    private val owner: EventOwner,
    private val callback: EventCallback,
    private val key: Any?,
    private val flag: Boolean
) {
    suspend fun run(scope: CoroutineScope) {
        CoroutineHelpers.coroutineScope(ForwardEventBlock(callback, owner, scope, key, flag, null))
    }
}
