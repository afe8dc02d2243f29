/*
 * Holds two suspend bodies that take three arguments: kind 0 awaits close on a captured
 * SuspendCloser, and kind 1 closes a ClosableScope passed as the first argument by running
 * CloseScopeBlock in that scope's context. invoke builds a fresh instance from the captured or
 * passed owner and starts it with Unit, and started makes a resumed call return at once, or rethrow
 * the failure it was resumed with.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ScopeCloseSuspendLambda : SuspendLambdaBase, Function3<Any?, Any?, Any?, Any?> {
    var started: Boolean = false
    val kind: Byte
    var owner: Any? = null

    constructor(closer: SuspendCloser, id: Continuation<Any?>) : super(3, id) {
        this.kind = 0
        this.owner = closer
    }

    /**
     * Kind 1 leaves owner null until invoke assigns the scope.
     */
    constructor(arity: Int, id: Continuation<Any?>) : super(arity, id) {
        this.kind = 1
    }

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // For kind 1 the second argument is never read.
        val id = p3 as Continuation<Any?>
        return when (kind.toInt()) {
            0 -> ScopeCloseSuspendLambda(owner as SuspendCloser, id).invokeSuspend(Unit)
            else -> {
                val scope = p1 as ClosableScope
                val lambda = ScopeCloseSuspendLambda(3, id)
                lambda.owner = scope
                lambda.invokeSuspend(Unit)
            }
        }
    }

    override fun invokeSuspend(obj: Any): Any? {
        val suspended = COROUTINE_SUSPENDED
        return when (kind.toInt()) {
            0 -> {
                if (started) {
                    ResultHelpers.throwOnFailure(obj)
                    return Unit
                }
                val closer = owner as SuspendCloser
                started = true
                if (closer.close(this) === suspended) {
                    return suspended
                }
                Unit
            }
            else -> {
                if (started) {
                    // Resumed: a failure is rethrown, else withContext's value is returned.
                    ResultHelpers.throwOnFailure(obj)
                    return obj
                }
                val scope = owner as ClosableScope
                // owner is cleared before suspending, so this instance no longer references the
                // scope.
                owner = null
                started = true

                // A scope whose closed flag is already set throws IllegalStateException
                // instead of being closed a second time.
                val block = if (!scope.closed.get()) {
                    CloseScopeBlock(scope, null)
                } else {
                    error("This scope has already been closed.")
                    return null
                }
                return CoroutineHelpers.withContext(scope.context, block, this)
            }
        }
    }
}
