package pb;

import util.ErrorInfo;

/**
 * Receives an order preview: the preview data, or the failure (an error the server explained, with
 * the request id, or a plain failure text).
 */
public interface OrderPreviewCallback {
    void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData orderPreviewData);

    void onError(String requestId, ErrorInfo errorInfo);

    void onFailure(String errorMessage);
}
