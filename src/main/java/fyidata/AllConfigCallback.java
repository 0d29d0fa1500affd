package fyidata;

import java.util.List;

/**
 * Receives every FYI configuration the server offers, with default property bounds.
 */
public interface AllConfigCallback {
    void onProgress(int stringRes);

    void onError(String message);

    void onConfigurations(int requestId, List configurations);
}
