package links;

import java.util.Map;

/**
 * Gets the links a links request returned (link key to LinkItem), or the error. Implementers
 * override any one method of each chain: onLinks -> onLinksReceived -> onReceived -> onSuccess,
 * and onError -> onFailure -> onFailed.
 */
public interface LinksCallback {

    default void onLinks(Map links) {
        onLinksReceived(links);
    }

    default void onLinksReceived(Map links) {
        onReceived(links);
    }

    default void onReceived(Map links) {
        onSuccess(links);
    }

    default void onSuccess(Map links) {
    }

    default void onError(String error) {
        onFailure(error);
    }

    default void onFailure(String error) {
        onFailed(error);
    }

    default void onFailed(String error) {
    }
}
