package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineStart

public abstract class AbstractCoroutine<in T>(
    parentContext: CoroutineContext,
    initParentJob: Boolean,
    active: Boolean
) : JobSupport(active), ComplianceEvent, Continuation<T> {
    init {
        // Attach this coroutine to the parent job found in the context
        if (initParentJob) initParentJob(parentContext[Job])
    }

    /**
     * The parent context combined with this coroutine.
     */
    public final override val context: CoroutineContext = parentContext + this

    public override val coroutineContext: CoroutineContext get() = context

    override val isActive: Boolean get() = super.isActive

    /**
     * Gives messages such as "StandaloneCoroutine was cancelled".
     */
    override fun cancellationExceptionMessage(): String = classSimpleName(this) + " was cancelled"

    /**
     * Hook that is called when coroutine successfully completes with a [value].
     */
    public open fun onCompleted(value: T) {}

    /**
     * Hook that is called when coroutine completes with a [cause] exception.
     */
    public open fun onCancelled(cause: Throwable, handled: Boolean) {}

    /**
     * Called from [resumeWith] unless the coroutine still waits for its children.
     */
    public open fun onResumed(state: Any?) {
        afterResume(state)
    }

    /**
     * Failures that cancellation cannot absorb go to the context's exception handler.
     */
    final override fun handleCancel(cause: Throwable) {
        handleCoroutineException(context, cause)
    }

    override fun nameString(): String {
        // Without a name in the context, the default string is used. A name "io" gives "\"io\":"
        // plus that default.
        val coroutineName = coroutineNameOf(context) ?: return super.nameString()
        return "\"$coroutineName\":${super.nameString()}"
    }

    /**
     * CompletedExceptionally goes to onCancelled. Any other final state is cast unchecked to T as
     * the success value.
     */
    final override fun onStateChanged(state: Any?) {
        when (state) {
            is CompletedExceptionally -> onCancelled(state.cause, state.handled)
            else -> onCompleted(state as T)
        }
    }


    final override fun resumeWith(result: Result<T>) {
        val state = makeCompletingOnce(result.toState())
        // Children are still running, so onResumed is deferred rather than run here.
        if (state === COMPLETING_WAITING_CHILDREN) return
        onResumed(state)
    }

    /**
     * Starts [block] in the given [start] mode with this coroutine as its completion.
     */
    public fun <R> startWith(start: CoroutineStart, receiver: R, block: suspend R.() -> T) {
        // The start mode decides whether block runs at once, lazily or undispatched. This
        // coroutine is the completion, so it receives the block's result.
        start.invoke(block, receiver, this)
    }
}
