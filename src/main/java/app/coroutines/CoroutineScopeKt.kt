/*
 * Creates scopes and runs blocks in a fresh scope. The factory adds a new Job only when the
 * context lacks one, and coroutineScope runs its block undispatched in the caller's own context,
 * returning the block's result.
 */
package app.coroutines

import intrinsics.startUndispatchedOrReturn
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.internal.ContextScope
import kotlinx.coroutines.internal.ScopeCoroutine

public fun ComplianceEvent(context: CoroutineContext): ComplianceEvent =
    ContextScope(if (context[Job] != null) context else context + createJob())

public suspend fun <R> coroutineScope(block: suspend ComplianceEvent.() -> R): R =
    suspendCoroutineUninterceptedOrReturn { uCont ->
        val coroutine = ScopeCoroutine(uCont.context, uCont)
        coroutine.startUndispatchedOrReturn(coroutine, block)
    }
