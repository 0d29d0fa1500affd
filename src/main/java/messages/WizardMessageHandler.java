package messages;

import toast.AsyncWizard;

/** Takes pushed wizards; a new one replaces the pending one. */
public interface WizardMessageHandler {
	void setPendingWizard(AsyncWizard wizard);

	default void addWizard(AsyncWizardMessage message) {
		setPendingWizard(message.toWizard());
	}
}
