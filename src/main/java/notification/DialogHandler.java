/*
 * Async notify handler that also holds, shows, dismisses and clears a dialog on a given activity.
 */
package notification;

import android.app.Activity;
import android.app.Dialog;

import messages.AsyncNotifyHandler;

public interface DialogHandler extends AsyncNotifyHandler {
	
	Dialog getDialog();

	void showDialog(Activity activity);
	
	void clear();

	void dismissDialog(Activity activity);
}
