package fyidata;

import java.util.List;

/**
 * Receives the user's active FYI configurations (FyiConfiguration list).
 */
public interface ActiveConfigCallback {
    void onProgress(int stringRes);

    void onError(String message);

    void onConfigurations(int requestId, List activeConfigs);
}
