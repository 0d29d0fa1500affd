package links;

import java.util.List;
import java.util.Map;

/**
 * Gets the links a links request returned (link type to its list of LinkItems), or the error. Implementers
 * override any one method of each chain: onLinks -> onLinksReceived -> onReceived -> onSuccess,
 * and onError -> onFailure -> onFailed.
 */
public interface LinksCallback {

    default void onLinks(Map<String, List<LinkItem>> links) {
        onLinksReceived(links);
    }

    default void onLinksReceived(Map<String, List<LinkItem>> links) {
        onReceived(links);
    }

    default void onReceived(Map<String, List<LinkItem>> links) {
        onSuccess(links);
    }

    default void onSuccess(Map<String, List<LinkItem>> links) {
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
