/*
 * Routes asynchronous server messages to per-type handlers and replays pending dialogs, toasts and
 * wizards onto a screen. Incoming messages reach notifyProcessor, whose callbacks pass each one on
 * only while active is set; otherwise they are logged and dropped. onLogin sets that flag after
 * clearing prompts, and onLoginStopped clears it and empties the dialog, prompt, toast and session
 * state. bind, through recreateAsyncViews, posts the show calls to the UI thread for whichever
 * kinds the screen allows.
 */
package notification;

import android.app.Activity;

import alerts.TradeListener;
import app.broker.AppServices;

import app.contract.AsyncPrompt;

import control.AsyncNotificationCenter;

import cylerel.activity.base.AsyncActivityHost;
import cylerel.shared.app.AsyncDialogManager;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.app.AsyncNotifyManager;
import cylerel.shared.app.AsyncToastManager;
import cylerel.shared.app.AsyncWizardManager;
import cylerel.shared.app.InNutshellFyiHandler;
import cylerel.shared.bulletin.BulletinsMessageHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import messages.AsyncNotifyMessage;
import messages.AsyncToastMessage;
import messages.AsyncWizardMessage;
import messages.Bulletin;
import messages.FyiCounter;
import messages.NotifyProcessor;
import messages.UnsolicitedMessage;
import messages.UnsolicitedMessageHandler;

import utils.LogUtils;

public class NotificationCenter implements AsyncNotificationCenter {

	public final TradeListener tradeOccurredHandler;
	public final ToastHandler toastHandler;
	public final BulletinsMessageHandler bulletinHandler;
	public final PromptHandler promptHandler;
	public final DialogHandler dialogHandler;
	public final UnsolicitedMessageHandler unsolicitedHandler;
	public final WizardHandler wizardHandler;
	public final InNutshellFyiHandler sessionHandler;
	/**
	 * False until activate runs, so messages that arrive before login are lost, not queued;
	 * written by activate and deactivate and read by the processor callbacks and the show methods.
	 */
	public volatile boolean active;

	/**
	 * Every callback follows one pattern: forward when active, else log a warning with a short
	 * description of the message and drop it.
	 */
	public final NotifyProcessor notifyProcessor = new NotifyProcessor() {
		@Override
		public void processAsyncToast(AsyncToastMessage message) {
			if (active)
				toastHandler.addToast(message);
			else
				logSkipped("AsyncToastMessage skipped: " + message.getText());
		}

		@Override
		public void processAsyncNotify(AsyncNotifyMessage message) {
			if (active)
				dialogHandler.addNotify(message);
			else
				logSkipped("AsyncNotifyMessage skipped: " + message.getText());
		}

		@Override
		public void processPrompt(AsyncPrompt message) {
			if (active)
				promptHandler.addPrompt(message);
			else
				logSkipped("PromptMessage skipped with subtype: " + message.getSubtype());
		}

		@Override
		public void processUnsolicited(UnsolicitedMessage message) {
			if (active) {
				unsolicitedHandler.onUnsolicitedMessage(message);
			} else {
				logSkipped("UnsolicitedMessage skipped; key: " + message.getKey() + " value: " + message.getValue());
			}
		}

		@Override
		public void processBulletin(Bulletin message) {
			if (active)
				bulletinHandler.onBulletin(message);
			else
				logSkipped("NotifyBulletinMessage skipped: " + message.getText());
		}

		@Override
		public void processAsyncWizard(AsyncWizardMessage message) {
			if (active)
				wizardHandler.addWizard(message);
			else
				logSkipped("AsyncWizardMessage skipped with id: " + message.getId());
		}

		@Override
		public void processFyiCounter(FyiCounter message) {
			if (active)
				sessionHandler.onFyiStatusReceived(message);
			else
				logSkipped("IInNutshellFyiCounterListener skipped");
		}

		@Override
		public void processTradeOccurred() {
			if (active)
				tradeOccurredHandler.onTradeOccurred();
			else
				logSkipped("Trade occurred message skipped");
		}

		public final void logSkipped(String message) {
			LogUtils.logWarning("NotifyProcessor.logSkippedMessage " + message);
		}
	};

	/**
	 * Set by recreateAsyncViews and cleared by resetRecreatePending, which deactivate also calls;
	 * read through isRecreatePending.
	 */
	public final AtomicBoolean recreatePending = new AtomicBoolean(false);

	/**
	 * The dialog, prompt, toast and wizard managers all show through the given host, and the
	 * bulletin handler posts through it too; the session handler is the caller's object, not one
	 * built here.
	 */
	public NotificationCenter(AsyncHost host, InNutshellFyiHandler sessionCenter) {
		dialogHandler = new AsyncNotifyManager(host);
		promptHandler = new AsyncDialogManager(host);
		bulletinHandler = new BulletinsMessageHandler(new BulletinsMessageHandler.Host() {
			@Override
			public Activity activity() {
				// the screen in front, not the login screen the host was bound to
				return AppServices.getTopActivity();
			}

			@Override
			public void post(Runnable runnable) {
				host.post(runnable);
			}
		});
		unsolicitedHandler = new SuppressedMessageHandler();
		sessionHandler = sessionCenter;
		toastHandler = new AsyncToastManager(host);
		tradeOccurredHandler = new AlertPlayer();
		wizardHandler = new AsyncWizardManager(host);
	}

	public void onActivityDestroyed(Activity destroyedActivity) {
		dialogHandler.dismissDialog(destroyedActivity);
		promptHandler.showPrompt(destroyedActivity);
	}

	public DialogHandler getDialogs() {
		return dialogHandler;
	}

	/**
	 * Unlike processAsyncNotify, this adds the message whatever the active flag holds.
	 */
	public void dispatchNotify(AsyncNotifyMessage notifyMessage) {
		dialogHandler.addNotify(notifyMessage);
	}

	@Override
	public void deactivate() {
		active = false;
		dialogHandler.clear();
		promptHandler.clear();
		toastHandler.clear();
		sessionHandler.resetState();
		resetRecreatePending();
	}

	@Override
	public NotifyProcessor getNotifyProcessor() {
		return notifyProcessor;
	}

	@Override
	public void resetRecreatePending() {
		recreatePending.set(false);
	}

	@Override
	public void recreateAsyncViews(AsyncActivityHost activity) {
		recreatePending.set(true);

		if (activity.allowAsyncDialogRecreate()) {
			((Activity) activity.getContext()).runOnUiThread(() -> showAsyncDialogs(activity));
		}

		if (activity.allowAsyncToast()) {
			((Activity) activity.getContext()).runOnUiThread(() -> showAsyncToast(activity));
		}

		if (activity.allowAsyncWizard()) {
			((Activity) activity.getContext()).runOnUiThread(() -> showAsyncWizard(activity));
		}
	}

	@Override
	public boolean isRecreatePending() {
		return recreatePending.get();
	}

	public PromptHandler getPrompts() {
		return promptHandler;
	}

	public BulletinsMessageHandler getBulletins() {
		return bulletinHandler;
	}

	public InNutshellFyiHandler getSession() {
		return sessionHandler;
	}

	public final void showAsyncDialogs(AsyncActivityHost activity) {
		// active is checked again here because this runs later on the UI thread, by which time
		// deactivate may have run.
		if (active)
			dialogHandler.showDialog((Activity) activity.getContext());

		if (active)
			promptHandler.dismissPrompt((Activity) activity.getContext());
	}

	public final void showAsyncToast(AsyncActivityHost activity) {
		if (active)
			toastHandler.showToast((Activity) activity.getContext());
	}

	public final void showAsyncWizard(AsyncActivityHost activity) {
		if (active)
			wizardHandler.showWizard((Activity) activity.getContext());
	}

	public void activate() {
		// Prompts are cleared before the flag is set, so none left from an earlier session
		// survive, while prompts received after activation are kept.
		promptHandler.clear();
		active = true;
	}

	/** The login is bound to this screen: the pending async dialogs, toasts and wizards show on it. */
	public void bind(Activity activity) {
		// Screens that are not an AsyncActivityHost get nothing replayed.
		if (activity instanceof AsyncActivityHost) {
			recreateAsyncViews((AsyncActivityHost) activity);
		}
	}

	/** Logged in: async messages are taken and shown from now on. */
	public void onLogin() {
		activate();
	}

	/** The login stopped: async messages are dropped until the next login. */
	public void onLoginStopped() {
		deactivate();
	}
}
