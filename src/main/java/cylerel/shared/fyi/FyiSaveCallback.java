/*
 * Acts as the status listener for a configuration save. A progress event and an error message both
 * release the logic's secondary state, and the message is logged first, so the state started in
 * saveChanges ends in either case.
 */
package cylerel.shared.fyi;

import app.listeners.StatusListener;

import utils.LogUtils;

public class FyiSaveCallback implements StatusListener {

	public final FyiSettingsSubscriptionLogic logic;

	public FyiSaveCallback(FyiSettingsSubscriptionLogic logic) {
		this.logic = logic;
	}

	@Override public void onProgress(int requestId) {
		enqueueSecondaryQueue();
	}

	@Override public void onMessage(String msg) {
		LogUtils.logError(msg);
		enqueueSecondaryQueue();
	}

	public final void enqueueSecondaryQueue() {
		logic.enqueue(logic.secondaryQueue);
	}

}
