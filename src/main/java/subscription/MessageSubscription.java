package subscription;

/** A handler that receives a stream of messages for one request (a subscription). */
public interface MessageSubscription {

    /** A subscription that can tell when it expects no more messages. */
    interface Finishable {
        boolean isDone();
    }
}
