/*
 * Dispatches push payloads, already parsed to JSON, by kind: key-authentication requests,
 * pre-authorisations, customer verification, general messages, marketing pushes, and FYI
 * notifications as the default. A marketing push whose push type is a TWS link is opened as that
 * link, through a system notification or in the running app; other marketing pushes become
 * promotion notifications.
 */
package push;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import app.broker.AppServices;
import app.broker.DialogFactory;

import control.Control;

import cylerel.ibkey.IbKeyPushManager;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.fyi.FyiNotificationLogic;
import cylerel.shared.util.AppLog;
import cylerel.shared.util.NotificationUtils;

import java.util.Map;

import org.json.JSONObject;

import util.StringUtils;

import utils.AppUtils;
import utils.LinkUtils;

public abstract class PushMessages {

	public static String getAuthUrl(JSONObject jsonObj) {
		// optString gives an empty string, not null, when the key is missing.
		return jsonObj.optString("AUTH_URL");
	}

	public static void handlePushMessage(final String messageKey, final String fromId, final JSONObject jsonObj) {
		String authUrl = getAuthUrl(jsonObj);
		/*
		 * check if push request contains preauthorized information
		 */
		String preauthAmount = jsonObj.optString("debitcard.AMOUNT");
		String cusversifyCode = jsonObj.optString("custVerify.custVerifyCode");
		String generalMessageTitle = jsonObj.optString("genericmessage.generic_title");
		String pushType = jsonObj.optString("push_type");
		AppLog.logInfo(" authUrl=" + authUrl + "; debitCardAmount=" + preauthAmount + "; custVerifyCode=" + cusversifyCode);		

		// Only the first non-empty field in this order is acted on; a payload carrying both
		// AUTH_URL and push_type goes only to seamless handling.
		if (StringUtils.isNotNull(authUrl)) {
			IbKeyPushManager.handleSeamlessMessage(authUrl);
		} else if (StringUtils.isNotNull(preauthAmount)) {
			IbKeyPushManager.handlePreauth(jsonObj);
		} else if (StringUtils.isNotNull(cusversifyCode)) {
			IbKeyPushManager.handleCustomerVerification(jsonObj);
		} else if (StringUtils.isNotNull(generalMessageTitle)) {
			IbKeyPushManager.showGeneralMessage(jsonObj, generalMessageTitle);			
		} else if(StringUtils.isNotNull(pushType)) {
			// marketing: push from campaign
			boolean isLinkHandled = handleTwsLink(pushType, messageKey, fromId);
			if(!isLinkHandled) {
				launchCampaign(messageKey, fromId,pushType,jsonObj);
			}
		} else {
			FyiNotificationLogic.handleNotification(messageKey, fromId, jsonObj);
		}
	}
	   
	
	/**
	 * Returns null rather than throwing for empty input or invalid JSON, so callers must check the
	 * result before passing it to handlePushMessage, which reads from its JSON argument at once.
	 */
	public static JSONObject parseJson(final String messageData) {

		if (!StringUtils.isNotNull(messageData)) {
			AppLog.logError("PushManager: no JSON passed with message", null);
			return null;
		}

		try {
			return new JSONObject(messageData);
		} catch (Exception e) {
			AppLog.logError("PushManager: failed to parse JSON: " + messageData, e);
			return null;
		}
	}
	
	
	public static void launchCampaign(String messageKey, String fromId, String pushType, final JSONObject jsonObj) {
		// Missing campaign parameters are passed on as an empty string.
		String extras = jsonObj.optString("campaign_params");
		NotificationUtils.postPromotionNotification(messageKey, fromId, pushType, extras);
	}
	
	
	
	/**
	 * Handles a push message whose push type is a TWS link.
	 *
	 * @param data the push type, parsed as a TWS link
	 * @return true if the link is correctly parsed and handled. Otherwise, return false
	 */
	public static boolean handleTwsLink(String data, String messageKey, String fromId) {   
		
		// Returns true whenever the scheme is a TWS scheme and its startup mode exists and is
		// available, even if no intent or activity was found to show it; false lets the caller
		// fall back to a campaign notification.
		Uri uri = Uri.parse(data);
		String scheme = uri.getScheme();
		String url = uri.toString();
		if (LinkUtils.isTwsUrl(scheme)) {
			Map urlParams = AppUtils.getQueryParams(uri);
			AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.StartupMode.mode(uri, urlParams);
			if (mode != null && mode.isAvailable()) {
				// A system notification is used when the platform is not running, is in the
				// background, or the mode cannot show in-app; the launch intent carries the link
				// as its data, and the URL is both title and text.
				if (BaseTwsPlatform.instance() == null || BaseTwsPlatform.isInBackground() || !mode.handlesInAppNotification()) {
					
					Application app = AppServices.getInstance().getApplication();

					String packageName = app.getApplicationContext().getPackageName();
					Intent intent = app.getPackageManager().getLaunchIntentForPackage(packageName);
					
					if (intent != null) {
						intent.setData(uri);
						NotificationUtils.showNotificationWithPriority(app, intent, url, url, messageKey, fromId, "TWS Link");
					}
				} else {
					final Activity activity = DialogFactory.getCurrentActivity();
					if (activity != null) {
						// A logged-in, unrestricted session opens the link straight away;
						// otherwise the mode shows an in-app notice instead.
						if (Control.getInstance().isLoggedIn() && !BaseClient.getControl().getSessionData().isRestricted()) {
							AppStartupParamsMgr.instance().processLink(uri, urlParams);
						} else {
							if (!mode.showInAppNotification(activity, uri)) {
								AppLog.logError("PushManager: tws link processing error. Error occurred during show in app notification", null);
							}
						}
						
					} else {
						AppLog.logError("PushManager: tws link processing error. Activity is null", null);
					}
				}
				return true;
			}
		}
		return false;
	}
	
}
