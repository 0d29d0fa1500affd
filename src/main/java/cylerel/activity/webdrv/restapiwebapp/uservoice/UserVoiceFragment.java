/*
 * Fragment for the REST-API web app: it builds its subscription from the WebAppUrlData received
 * through its arguments. It turns off feedback, global search and toolbar notifications, and
 * reports its web app type as RestApi_SSO.
 */
package cylerel.activity.webdrv.restapiwebapp.uservoice;

import android.annotation.SuppressLint;

import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;

import restapi.RestApiWebAppSubscription;

import webdrv.WebAppType;

public class UserVoiceFragment extends RestWebAppFragment<RestApiWebAppSubscription> {
	@Override
	public RestApiWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscKey, WebAppUrlData initData) {
		// Missing URL data fails here at once, so a subscription is never built without it.
		if (initData == null)
			throw new IllegalArgumentException("initData is null");
		return new RestApiWebAppSubscription(subscKey, initData);
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public boolean allowFeedback() {
		return false;
	}

	@Override
	public boolean allowGlobalSearch() {
		return false;
	}

	@Override
	public boolean allowNotificationsOnToolbar() {
		return false;
	}

	@Override
	public boolean closeOnNavMenuClick() {
		// The base class can force a close; otherwise the live subscription decides, and with no
		// subscription yet the screen stays open.
		if (super.closeOnNavMenuClick())
			return true;
		RestApiWebAppSubscription subsc = getSubscription();
		if (subsc != null)
			return subsc.shouldCloseOnNavMenuClick();
		return false;
	}

	@Override
	public boolean configItemsPresent() {
		// Config items appear only while extended logging is on in the persistent config.
		return PersistentConfig.instance.isExtendedLog();
	}

	/**
	 * @return - one of enum from WebAppType
	 */
	@Override
	public WebAppType webappType() {
		return WebAppType.RestApi_SSO;
	}

}
