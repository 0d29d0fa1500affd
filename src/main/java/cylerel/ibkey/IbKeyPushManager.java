/*
 * Handles device push registration and incoming push payloads. registerForPushIfNeeded starts a
 * registration only while the static gcmRegistrationNeeded flag is set, and saves the returned id
 * in AccountId under "GcmRegistrationId". clearRegistration sets the flag again, clears the token
 * cache and nulls the saved id. The handle methods turn payloads into a challenge activity or
 * system notifications. Seamless URLs open the challenge screen directly when the platform is
 * active and unlocked; otherwise they, like the customer-verification, preauth and general
 * messages, become notifications. Payload fields are read by fixed JSON keys, and read failures
 * are logged without a notification.
 */
package cylerel.ibkey;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import control.Control;
import control.ControlFlags;

import api.ApiHolder;

import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.AppLog;
import cylerel.shared.util.NotificationUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import auth.AuthKeeper;

import app.broker.AppServices;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushRegistrationManager;

import accounts.AccountId;

import res.StringIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

public abstract class IbKeyPushManager {

    /**
     * 5 seconds, that is 5000 ms; handleSeamlessMessage compares the time since the last activity
     * against it.
     */
    public static final long challengeWindowMillis = TimeUnit.SECONDS.toMillis(5);
    /**
     * Starts true, so the first call that passes both checks registers; onError and
     * clearRegistration set it back to true.
     */
    public static AtomicBoolean gcmRegistrationNeeded = new AtomicBoolean(true);

    public static void registerForPushIfNeeded() {
        // check if IB Key 2nd Factor is restricted
        if (!ControlFlags.isSecondFactorAllowed()) {
            // Returning here leaves the flag untouched, so a later call checks again.
            LogUtils.logWarning("IbKeyPushManager.registerForPushIfNeeded: no needed, 2-nd Factor is restricted");
            return;
        }

        // Also captured by onSuccess, which writes the new id through this same instance.
        AccountId accountId = new AccountId(AppServices.getPlatformStore().getApplication());
        // check if IB Key is being configured concurrently
        if (accountId.isConfiguredConcurrently()) {
            LogUtils.logWarning("IbKeyPushManager.registerForPushIfNeeded: no needed, IBKey configured concurrently");
            return;
        }

        // getAndSet lets only one caller start a registration. The flag is cleared before the
        // outcome is known, and onError restores it so that a later call can make another
        // attempt.
        if (gcmRegistrationNeeded.getAndSet(false)) {
            if (PersistentConfig.instance.isIbPushDebugInNotificationBar()) {
                NotificationUtils.showDebugNotification("registerForPushIfNeeded", "registerForPushIfNeeded", "registerForPushIfNeeded...");
            }
            PushRegistrationManager.getInstance().register(new PushRegistrationManager.RegistrationListener() {
                @Override
                public void onSuccess(PushRegistrationManager.RegistrationResult result) {
                    boolean isNewlyRegistered = result.isNewRegistration();
                    String registrationId = result.getRegistrationId();
                    // Read from a fresh AccountId each time, not from the captured one.
                    String store_registrationId = new AccountId(AppServices.getPlatformStore().getApplication()).getString("GcmRegistrationId");
                    if (PersistentConfig.instance.isIbPushDebugInNotificationBar()) {
                        NotificationUtils.showDebugNotification("registerForPushIfNeeded", "register OK. new=" + isNewlyRegistered, "id=" + registrationId);
                    }

                    if (ApiHolder.isDebugLogEnabled()) {
                        LogUtils.logWithFlag(String.format("IbKeyPushManager.registerForPushIfNeeded.onOk() isNewlyRegistered=%s; registrationId=%s, stored registrationId=%s",
                            isNewlyRegistered,
                            registrationId,
                            store_registrationId), true);
                    }
                    
                    // Example: with "a" stored and "b" received, the id is written. With "a"
                    // stored and "a" received on an existing registration, nothing is written. A
                    // new registration is always written.
                    if (isNewlyRegistered || !StringUtils.equals(registrationId, store_registrationId)) {
                        accountId.putString("GcmRegistrationId", registrationId);
                    }
                    
                }

                @Override
                public void onError(String message) {
                    LogUtils.logError("IbKeyPushManager." + "registerForGcmService" + ".error() " + message);
                    gcmRegistrationNeeded.set(true);
                }

                @Override
                public String toString() {
                    return "IbKeyPushManager_processor";
                }
            });
        }
    }

    public static void clearRegistration() {
        // The old value is discarded; what matters is that the next registerForPushIfNeeded
        // registers again.
        gcmRegistrationNeeded.getAndSet(true);
        AuthKeeper authKeeper = BaseClient.getInstance().getTokenCache();
        // clear runs only when a token is present.
        if (authKeeper.getToken()!=null) {
            authKeeper.clear();
        }
        new AccountId(AppServices.getPlatformStore().getApplication()).putString("GcmRegistrationId", null);
    }

    public static void handleSeamlessMessage(String url) {
        AppLog.logInfo("processIbKeySeamlessMessage() authUrl=" + url);
        // Without activation the URL is dropped, with neither an activity nor a notification.
        if (!ApiHolder.isActivated()) {
            AppLog.logError("Seamless Push arrived but DSA (IB Key) is not activated. This Push is ignored.", null);
            return;
        }

        BaseTwsPlatform twsPlatform = BaseTwsPlatform.getInstance();
        // When the platform is present, active and unlocked, the challenge screen opens now. In
        // every other case, including no platform instance, a notification is posted. The
        // double-challenge check applies only on this foreground path.
        if (twsPlatform != null && twsPlatform.isActive() && !BaseTwsPlatform.isLocked()) {
            String lastSdsaChallenge = Control.getInstance().getSessionChallenge();
            // With no session challenge recorded, no timing check is made.
            if (StringUtils.isNotEmpty(lastSdsaChallenge)) {
                long lastActivityTime = Control.getInstance().getLastActivityTime();
                // Example: last activity 3000 ms ago gives passed 3000 < 5000, so the push is
                // ignored. Last activity 8000 ms ago passes, and the activity starts.
                long passed = System.currentTimeMillis() - lastActivityTime;
                LogUtils.logWarning("processIbKeySeamlessMessage() lastSdsaChallenge=" + lastSdsaChallenge + "; passed=" + passed);
                if (passed < challengeWindowMillis) { // a challenge right after the previous one is ignored
                    LogUtils.logWarning(" DOUBLE_CHALLENGE passed=" + passed + "; ignoring seamless");
                    return;
                }
            }

            startChallengeActivity(url);
        } else {
            sendChallengeNotification(url);
        }

    }

    public static void startChallengeActivity(String url) {
        try {
            Context context = AppServices.getPlatformStore().getApplication();
            // The extras carry the URL and the time of receipt for the challenge activity.
            Intent intent = new Intent(context, AppServices.getRouter().getChallengeActivityClass());
            intent.putExtra("cylerel.auth.seamless.auth_url", url);
            intent.putExtra("cylerel.auth.seamless.notification_time", System.currentTimeMillis());
            // The context is the Application, not an Activity, and Android needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logError("Couldn't start IbKeyChallengeActivity " + e, e);
        }
    }

    public static void handleCustomerVerification(JSONObject jsonObject) {
        AppLog.logInfo("processIbKeyCustomerVerification() jsonObject=" + jsonObject);
        try {
            // JSONObject.getString throws JSONException when a key is missing, so any missing
            // field stops the handler before a notification is shown.
            String timestampForHash = jsonObject.getString("custVerify.timestampForHash");
            String userId = jsonObject.getString("custVerify.user_id");
            String custVerifyCode = jsonObject.getString("custVerify.custVerifyCode");

            AppLog.logInfo(" custVerifyCode=" + custVerifyCode + " timestampForHash=" + timestampForHash + " userId=" + userId);

            sendCustomerVerificationNotification(timestampForHash, userId, custVerifyCode);

        } catch (Exception e) {
            AppLog.logError("error in processIbKeyCustomerVerification : " + e, e);
        }
    }

    public static void showGeneralMessage(JSONObject jsonObject, String id) {
        AppLog.logInfo("processGeneralMessage() jsonObject=" + jsonObject);
        try {
            Application app = AppServices.getPlatformStore().getApplication();

            String packageName = app.getApplicationContext().getPackageName();
            Intent launchIntentForPackage = app.getPackageManager().getLaunchIntentForPackage(packageName);

            // Only JSONException is caught here; any other exception reaches the caller.
            String tickerMessage = jsonObject.getString("genericmessage.generic_message");

            // The message is used as both ticker and body text, and the caller's id is passed
            // through. The channel name is the same one customer verification uses.
            NotificationUtils.showNotificationWithPriority(app,
                launchIntentForPackage,
                "IbKeyCustomerVerificationNotificationId",
                tickerMessage,
                id,
                tickerMessage,
                "processGeneralMessage");

        } catch (JSONException e) {
            AppLog.logError("error in processGeneralMessage : " + e, e);
        }
    }

    public static void handlePreauth(JSONObject jsonObject) {
        AppLog.logInfo("processIbKeyPreauth() jsonObject=" + jsonObject);
        try {
            // All five keys are required; a missing one ends in the catch below.
            String amount = jsonObject.getString("debitcard.AMOUNT");
            String currency = jsonObject.getString("debitcard.CURRENCY");
            String merchantName = jsonObject.getString("debitcard.MERCHANT_NAME");
            String prn = jsonObject.getString("debitcard.PRN");
            String timeSent = jsonObject.getString("debitcard.TIME_SENT");

            AppLog.logInfo("amount=" + amount + "; currency=" + currency + "; merchant=" + merchantName + "; prn=" + prn + "; timeSent=" + timeSent);

            sendDebitCardNotification(merchantName, currency, amount, prn, timeSent);

        } catch (Exception e) {
            AppLog.logError("error in processIbKeyPreauth : " + e, e);
        }
    }

    public static void sendCustomerVerificationNotification(String timestampForHash, String userId, String custVerifyCode) {
        Application app = AppServices.getPlatformStore().getApplication();
        Class<?> activityClass = AppServices.getRouter().getCustomerVerificationActivityClass();

        Bundle data = new Bundle();
        data.putString("custVerifyCode", custVerifyCode);
        data.putString("timestampForHash", timestampForHash);
        data.putString("userId", userId);

        Intent intent = new Intent(app, activityClass);
        intent.putExtra("cylerel.customer_verification.params", data);

        // The current time in milliseconds as a decimal string makes the id differ between calls
        // made in different milliseconds.
        String id = Long.toString(System.currentTimeMillis());

        // The verification code is formatted into the message text.
        String message = ResourceStrings.getFormattedString(StringIds.IBKEY_CUSTOMER_VERIFICATION_TEXT, custVerifyCode);

        NotificationUtils.showNotificationWithChannel(app,
            intent,
            "IbKeyCustomerVerificationNotificationId",
            id,
            StringIds.IBKEY_CUSTOMER_VERIFICATION_TITLE,
            message,
            "sendIbKeyCustomerVerificationSystemNotify");
    }

    public static void sendChallengeNotification(String url) {
        Application app = AppServices.getPlatformStore().getApplication();
        Intent intent = new Intent(app, AppServices.getRouter().getChallengeActivityClass());
        // Same extras as startChallengeActivity, but no intent flags are set here, and the URL
        // itself is passed as the notification id argument.
        intent.putExtra("cylerel.auth.seamless.auth_url", url);
        intent.putExtra("cylerel.auth.seamless.notification_time", System.currentTimeMillis());
        NotificationUtils.showNotificationWithTitleResource(app,
            intent,
            "IbKeyNotificationId",
            url,
            StringIds.IBKEY_CHALLENGE_NOTIFICATION_TITLE,
            StringIds.IBKEY_CHALLENGE_NOTIFICATION_TEXT,
            "sendIbKeyChallengeSystemNotify");
    }

    public static void sendDebitCardNotification(String merchantName, String currency, String amount, String prn, String timeSent) {
        Application app = AppServices.getPlatformStore().getApplication();
        // The router builds the intent from prn, merchant, amount and currency; timeSent is used
        // only in the id.
        Intent intent = AppServices.getRouter().createDebitCardIntent(app, prn, merchantName, amount, currency);
        // The id is built by concatenation: merchant "M", currency "USD", amount "5", prn "42" and
        // timeSent "t" give "MUSD542t".
        NotificationUtils.showNotificationWithTitleResource(app,
            intent,
            "IbKeyCardPreauthNotificationId",
            merchantName + currency + amount + prn + timeSent,
            StringIds.DEBIT_CARD_PREAUTH_NOTIFICATION_TITLE,
            StringIds.DEBIT_CARD_PREAUTH_NOTIFICATION_TEXT,
            "sendIbKeyDebitCardSystemNotify");
    }
}
