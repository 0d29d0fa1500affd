/*
 * Wizard message handler that shows its wizard on a given activity.
 */
package notification;

import android.app.Activity;

import messages.WizardMessageHandler;

public interface WizardHandler extends WizardMessageHandler {
	void showWizard(Activity activity);
}
