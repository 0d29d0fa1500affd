/*
 * Extends the order entry view with the callbacks an order-entry presenter drives: it processes
 * order rules, builds order requests, and reports submission and preview data. Callers that use
 * the default methods get no-ops or empty answers: preview is off, no result launcher or record is
 * returned, and the local order id is an empty string.
 */
package cylerel.shared.activity.orders;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import control.Record;

import messages.InvalidDataException;

import orders.OrderDetails;
import orders.OrderRulesResponse;

import pb.OrderPreviewMessages;

public interface OrderEntryCallbacks extends OrderEntryView {
    default void showOrderConditionsRemoveDialog() {}

    default void showAccountNotSelectedDialog() {}

    void processOrderRules(OrderRulesResponse params, char accKeyFlag);

    void onOrderSubmitted(Long transmitTimeNs);

    /**
     * Throws InvalidDataException when the entered data cannot form an order request.
     */
    OrderDetails createOrderRequest(boolean isPreview, boolean transmit) throws InvalidDataException;

    void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData previewData);

    /**
     * Preview is off unless an implementation overrides this.
     */
    default boolean supportsPreview() {
        return false;
    }

    default ActivityResultLauncher<android.content.Intent> createResultLauncher(ActivityResultCallback<androidx.activity.result.ActivityResult> callback) {
        // Null by default, so callers must handle having no launcher.
        return null;
    }

    default void processIbalgoConfig() {}

    default void processIbalgoParameters() {}

    default Record getRecordOrSnapshot() {
        return null;
    }

    default String localOrderId() {
        // An empty string by default, not null.
        return "";
    }
}
