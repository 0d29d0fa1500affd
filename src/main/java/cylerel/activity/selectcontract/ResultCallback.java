package cylerel.activity.selectcontract;

/**
 * Answer of an asynchronous request: a result or a failure reason, and now and then a message
 * to show. Callers name these in several forms; each form hands on to the next, so a sender
 * calling onResult reaches an implementer of onSuccess or done, and one calling onError reaches
 * an implementer of onFailure, onFail or fail.
 */
public interface ResultCallback<T> {

    default void onResult(T result) {
        onSuccess(result);
    }

    default void onSuccess(T result) {
        done(result);
    }

    default void done(T result) {
    }

    default void onError(String error) {
        onFailure(error);
    }

    default void onFailure(String error) {
        onFail(error);
    }

    default void onFail(String error) {
        fail(error);
    }

    default void fail(String error) {
    }

    default void onMessage(String message) {
    }
}
