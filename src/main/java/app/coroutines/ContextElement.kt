/*
 * Base for context elements keyed by the companion Key, so a context holds only one such element.
 */
package app.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

public abstract class ContextElement protected constructor() : AbstractCoroutineContextElement(Key) {
    public companion object Key : CoroutineContext.Key<ContextElement>
}
