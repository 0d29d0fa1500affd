/*
 * Adapts a base message handler to a ClarificationCallback: error messages pass straight through,
 * and each response message is wrapped in a ClarificationResponse.
 */
package clarification;

import subscription.BaseMessageHandler;

import messages.AccountMessage;

public class ClarificationListener extends BaseMessageHandler {
    public final ClarificationCallback callback;

    public ClarificationListener(ClarificationCallback clarificationCallback) {
        callback = clarificationCallback;
    }

    @Override
    public void onError(String errorMsg) {
        callback.onError(errorMsg);
    }

    @Override
    public void onResponse(AccountMessage message) {
        callback.onResponse(new ClarificationResponse(message));
    }
}
