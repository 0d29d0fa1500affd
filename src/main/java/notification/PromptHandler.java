/*
 * Prompt message handler that also holds, shows, dismisses and clears a dialog on a given
 * activity.
 */
package notification;

import android.app.Activity;
import android.app.Dialog;

import messages.PromptMessageHandler;

public interface PromptHandler extends PromptMessageHandler {
	
	Dialog getDialog();

	void showPrompt(Activity activity);
	
	void clear();

	void dismissPrompt(Activity activity);
}
