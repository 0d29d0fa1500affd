/*
 * Toast message handler that shows toasts on an activity and clears them.
 */
package notification;

import android.app.Activity;

import messages.ToastMessageHandler;

public interface ToastHandler extends ToastMessageHandler {
	
	void showToast(Activity activity);
	
	void clear();
}
