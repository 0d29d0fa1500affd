/*
 * Builders that start a block as a coroutine of a scope. launch returns its Job at once, while
 * runWithContext suspends the caller until the block's result is ready. runWithContext picks one
 * of three paths by comparing the merged context with the caller's: an identical context or an
 * equal interceptor runs the block undispatched on the caller's thread, and any other interceptor
 * dispatches it.
 */
package app.coroutines

import intrinsics.startCoroutineCancellable
import intrinsics.startUndispatchedOrReturn
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

public fun ComplianceEvent.launch(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend ComplianceEvent.() -> Unit
): Job {
    val newContext = newScopeContext(this@launch, context)
    // A lazy start gets a coroutine that keeps the block until it is started; otherwise the
    // coroutine is created already active.
    val coroutine = if (start.isLazy) LazyStandaloneCoroutine(newContext, block) else StandaloneCoroutine(newContext, true)
    coroutine.startWith(start, coroutine, block)
    return coroutine
}

public suspend fun <T> runWithContext(context: CoroutineContext, block: suspend ComplianceEvent.() -> T): T =
    suspendCoroutineUninterceptedOrReturn sc@{ uCont ->
        // Merge the caller's context with the requested one
        val oldContext = uCont.context
        val newContext = mergeContexts(oldContext, context)
        // Fails before any work starts if the merged context's job is no longer active.
        ensureActive(newContext)

        // FAST PATH #1 -- new context is the same as the old one
        if (newContext === oldContext) {
            val coroutine = ScopeCoroutine(newContext, uCont)
            return@sc coroutine.startUndispatchedOrReturn(coroutine, block)
        }
        // FAST PATH #2 -- the new dispatcher is the same as the old one
        if (newContext[ContinuationInterceptor] == oldContext[ContinuationInterceptor]) {
            val coroutine = UndispatchedCoroutine(newContext, uCont)
            // Installs the new context's thread-local values for the undispatched run; the finally
            // puts the old ones back even when the block throws or suspends.
            val oldValue = updateThreadContext(newContext, null)
            try {
                return@sc coroutine.startUndispatchedOrReturn(coroutine, block)
            } finally {
                restoreThreadContext(newContext, oldValue)
            }
        }
        // SLOW PATH -- use new dispatcher
        val coroutine = DispatchedCoroutine(newContext, uCont)
        block.startCoroutineCancellable(coroutine, coroutine)
        coroutine.getResult()
    }
