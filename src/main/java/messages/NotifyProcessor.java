package messages;

import app.contract.AsyncPrompt;

/**
 * Receives the server's async pushes by kind (toasts, notify dialogs, prompts, unsolicited key/value
 * messages, bulletins, wizards, FYI counters, trade-occurred). process(AccountMessage) routes a
 * pushed message by its 35 type (see wire-format.md: NT, NN, PR, UM, BL, NW, FC, TO).
 */
public interface NotifyProcessor {
	void processAsyncToast(AsyncToastMessage message);

	void processAsyncNotify(AsyncNotifyMessage message);

	void processPrompt(AsyncPrompt message);

	void processUnsolicited(UnsolicitedMessage message);

	void processBulletin(Bulletin message);

	void processAsyncWizard(AsyncWizardMessage message);

	void processFyiCounter(FyiCounter message);

	void processTradeOccurred();

	/** Hands a pushed message to the method of its kind; false when the type is not an async push. */
	default boolean process(AccountMessage message) {
		String type = message.getType();
		if ("NT".equals(type)) {
			processAsyncToast(AsyncToastMessage.fromMessage(message));
		} else if ("NN".equals(type)) {
			processAsyncNotify(AsyncNotifyMessage.fromMessage(message));
		} else if ("PR".equals(type)) {
			AsyncPrompt prompt = AsyncPrompt.fromMessage(message);
			if (prompt == null) {
				return false;
			}
			processPrompt(prompt);
		} else if ("UM".equals(type)) {
			processUnsolicited(UnsolicitedMessage.fromMessage(message));
		} else if ("BL".equals(type)) {
			processBulletin(Bulletin.fromMessage(message));
		} else if ("NW".equals(type)) {
			processAsyncWizard(AsyncWizardMessage.fromMessage(message));
		} else if ("FC".equals(type)) {
			processFyiCounter(FyiCounter.fromMessage(message));
		} else if ("TO".equals(type)) {
			processTradeOccurred();
		} else {
			return false;
		}
		return true;
	}
}
