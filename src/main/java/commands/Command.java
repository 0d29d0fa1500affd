package commands;

import messages.AccountMessage;

/**
 * Handles the replies to one request: the dispatcher hands it each message that carries the
 * request's id, or the error text of an error reply. A command that is finished after a message
 * is dropped by the dispatcher; a subscription stays until it reports finished.
 */
public interface Command {

    void onMessage(AccountMessage message);

    void onError(String error);

    /** True once no more replies are expected; by default after the first one. */
    default boolean isFinished() {
        return true;
    }

    /**
     * The request was dropped (the session's logout drains the dispatcher) before it finished: by
     * default nothing more reaches the handler; one that reports it overrides this (ResponseHandler).
     */
    default void onCancel() {
    }
}
