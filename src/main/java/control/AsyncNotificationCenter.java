package control;

import cylerel.activity.base.AsyncActivityHost;

import messages.NotifyProcessor;

/** The session's async message center: its processor takes pushes; views are recreated per activity. */
public interface AsyncNotificationCenter {
	void deactivate();

	NotifyProcessor getNotifyProcessor();

	void resetRecreatePending();

	boolean isRecreatePending();

	void recreateAsyncViews(AsyncActivityHost activity);
}
