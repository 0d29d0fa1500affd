/*
 * Upgrades an activity from read-only to read-write mode by routing activity starts and dialog
 * requests through an authentication check. Each instance registers a local broadcast receiver for
 * the upgrade action and keeps its provider's subscription key. Requests it sends carry that key
 * as their originator, and the receiver replays only intents whose originator matches, and only
 * while the provider is visible. launchWithAuthCheck either applies a request at once through an
 * upgrade handler or callback, or stores it on BaseClient and starts the transparent activity.
 * release unregisters the receiver and empties the provider.
 */
package cylerel.shared.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broker.AppServices;
import com.connection.auth2.AuthTokenState;
import cylerel.shared.app.BaseClient;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.PictureInPictureUtils;
import cylerel.shared.util.ValueConsumer;

import ssoserver.AuthHeader;
import util.LogSink;
import util.StringUtils;
import utils.BackPressResult;
import utils.LogUtils;
import utils.TaggedLogger;

/**
 * Handles RO to RW upgrade switching for an activity context provider.
 * {@link #release()} unregisters the upgrade broadcast receiver.
 */
public class RoRwSwitchLogic implements RoRwUpgradeHandler {
    /**
     * The tag includes hashCode so that log lines from separate instances can be told apart.
     */
    public final LogSink log = new TaggedLogger(getLogTag() + "@" + hashCode());
    public BroadcastReceiver receiver;
    /**
     * Instance calls reach the provider through ifPresentOrElse or map. After release() empties
     * it, they log an error or return false instead of using it.
     */
    public BackPressResult < ActivityContextProvider >  contextProvider;
    /**
     * Shared error action for the launchIntent methods when no provider is present.
     */
    public final Runnable noProviderAction = this::reportNoProvider;
    /**
     * Written by the receiver on every broadcast. It is true only when the originator matched this
     * instance's key, even if the intent was skipped because the provider was not visible.
     */
    public boolean handled;
    /**
     * Computed once from the provider. Outgoing requests are tagged with it and incoming
     * broadcasts are compared against it.
     */
    public final String subscriptionKey;

    /**
     * The receiver is registered during construction and stays registered until release() is
     * called.
     */
    public RoRwSwitchLogic (ActivityContextProvider provider) {
        contextProvider = BackPressResult.of(provider);
        subscriptionKey = provider.createSubscriptionKey().asString();
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive( Context context,  Intent intent) {
                contextProvider.ifPresentOrElse(provider -> handleReceive(intent, context, provider), this::reportMissingProvider);
            }

            public final void reportMissingProvider() {
                log.err(".BroadcastReceiver.onReceive. Context provider is absent");
            }

            public final void handleReceive( Intent intent,  Context context, ActivityContextProvider  provider) {
                 String originator = intent.getStringExtra("cylerel.base.RO_RW.originator");
                 ActivityState states = provider.states();
                // Local broadcasts reach every registered instance, so each one acts only on
                // intents it originated.
                if (StringUtils.areEqual(originator, subscriptionKey) ) {
                    if (states.isVisible()) {
                        handleRoRwIntent(context, intent);
                    } else {
                        LogUtils.logWarning(String.format("onRoRwUpgrade:provider \"%s\" handled RO-RW switch but skipped due current state=\"%s\"", provider.getActivity(), states));
                    }
                }
                // Overwritten by each broadcast, so isHandled reflects only the most recent one.
                handled = StringUtils.areEqual(originator, subscriptionKey);
            }
        };

        // Registers with the application context's LocalBroadcastManager; release() unregisters
        // from the same one.
        LocalBroadcastManager.getInstance(AppServices.getPlatformStore().getContext().getApplicationContext()).registerReceiver(receiver,
                new IntentFilter("cylerel.RO_RW_UPGRADE_ACTION"));
    }
    
    public static void startActivity( ActivityContextProvider context,  Intent intent, Integer requestCode) {
        startRoRwActivity(context, intent, requestCode, null);
    }

    /**
     * Rebuilds the target intent as an upgrade intent: it carries the target class, extras, flags,
     * request code, bundle and the caller's subscription key. That intent goes through the auth
     * check with the caller's own RoRwSwitchLogic as the direct-launch handler. If the target
     * class cannot be loaded, only an error is logged.
     */
    public static void startRoRwActivity(final  ActivityContextProvider context, final  Intent intent, final Integer requestCode, Bundle bundle) {
        try {
             Class < ? > clazz = Class.forName(intent.getComponent().getClassName());
             Activity activity = context.getActivity();
             Intent transIntent = ActivityContextProvider.createUpgradeIntent(clazz, intent.getExtras(), context.createSubscriptionKey().asString(),
                    intent.getFlags(), requestCode, bundle);
            launchWithAuthCheck(activity, null, null, transIntent, context.roRwSwitchLogic());
        } catch (ClassNotFoundException e) {
            LogUtils.logError("RoRwSwitchLogic.startActivity due class was not found in start Intent. " + e.getMessage());
        }
    }

    /**
     * Starts the transparent activity with the auto-approval relogin extra and notifies AppHelper.
     * It returns true on every path, including a null context and a failed package lookup.
     */
    public static boolean startFullAuthProcedure( Context context) {
        try {
            if (context != null) {
                 Intent transIntent = createTransparentIntent(context, null, null);
                transIntent.putExtra("cylerel.app.auto.approval.relogin", true);
                context.startActivity(transIntent);
                cylerel.shared.app.AppHelper.instance().onFullAuthStarted(context);
            } else {
                LogUtils.logError("Unable to start full auth procedure due to missing caller activity!");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logException(e);
        }
        return true;
    }

    /**
     * Runs {@code callback} through the authentication check without SSO header.
     *
     * @param fragment calling activity
     * @param callback action to launch
     * @return {@code false} if the action was launched directly, otherwise {@code true}.
     * @see #launchWithAuthCheck(Context, AuthHeader, ValueConsumer, Intent, RoRwUpgradeHandler)
     */
    public static boolean launchForActivity(Activity fragment, ValueConsumer callback) {
        return launchWithSso(fragment, null, callback);
    }

    /**
     * Runs {@code callback} through the authentication check with the given SSO header.
     *
     * @param context caller
     * @param ssoHeader SSO header, may be null
     * @param callback action to launch
     * @return {@code false} if the action was launched directly, otherwise {@code true}.
     * @see #launchWithAuthCheck(Context, AuthHeader, ValueConsumer, Intent, RoRwUpgradeHandler)
     */
    public static boolean launchWithSso(Context context,  AuthHeader ssoHeader,  ValueConsumer callback) {
        return launchWithAuthCheck(context, ssoHeader, callback, null, null);
    }

    /**
     * Checks the login mode before launching an action.<br>
     * With permanent token login the action is launched directly if the SSO header asks for it.
     * Without permanent token login it is launched directly if the token is not validated or no SSO header is given.<br>
     * Otherwise the transparent activity is started and the intent or callback is passed on to it.
     * @param context caller context
     * @param ssoHeader SSO header, may be null
     * @param callback action used when neither intent nor upgrade handler is given
     * @param intent intent to pass on, may be null
     * @param upgradeHandler handler used for a direct launch, may be null
     * @return {@code false} if the action was launched directly, otherwise {@code true}.
     */
    public static boolean launchWithAuthCheck(Context context, AuthHeader ssoHeader, ValueConsumer callback, Intent intent,
                                               RoRwUpgradeHandler upgradeHandler) {
        final  BaseClient baseClient = BaseClient.getInstance();

        final boolean isPermanentTokenLogin = baseClient.isPermanentTokenLogin();

        final boolean isTokenValidated = AuthTokenState.isValidated();

        // Example of the branches: with permanent token login and a null header, control falls
        // through to the transparent activity. Without permanent login, a validated token with any
        // non-null header also falls through, whether or not the header is direct. Every other
        // case launches directly and returns false.
        if (isPermanentTokenLogin) {
            if (ssoHeader != null && ssoHeader.isDirect()) {
                fallbackStart(context, callback, intent, upgradeHandler);
                return false;
            }
        } else if(!isTokenValidated) {
            fallbackStart(context, callback, intent, upgradeHandler);
            return false;
        } else if(ssoHeader == null){
            fallbackStart(context, callback, intent, upgradeHandler);
            return false;
        }

        try {
             Intent transIntent = RoRwSwitchLogic.createTransparentIntent(context, intent, callback);
            context.startActivity(transIntent);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logException(e);
        }

        return true;
    }

    public static Intent createTransparentIntent( Context context,  Intent intent,  ValueConsumer callback) throws PackageManager.NameNotFoundException {
         // Built from the package context of BaseUIUtil.PACKAGE_NAME; createPackageContext throws
         // NameNotFoundException if that package cannot be found.
         Intent res = new Intent(context.createPackageContext(BaseUIUtil.PACKAGE_NAME, 0),
                AppServices.getRouter().getTransparentActivityClass());
        // At most one pending item is stored: an intent wins over a callback, and nothing is
        // stored when both are null.
        if (intent != null) {
            BaseClient.getInstance().setPendingIntent(intent);
        } else if(callback != null) {
            BaseClient.getInstance().setPendingCallback(callback);
        }
        res.putExtra("cylerel.activity.transparent", true);
        res.putExtra("cylerel.activity.video.extra_started_from_video_task", PictureInPictureUtils.isCurrentActivity(context));
        return res;
    }

    public static void fallbackStart( final Context context, final ValueConsumer callback,  Intent intent, RoRwUpgradeHandler upgradeHandler) {
        // The handler takes precedence over the callback, and nothing runs when both are null. A
        // null intent handed to the handler makes handleUpgradeIntent return false.
        if (upgradeHandler != null) {
            upgradeHandler.handleRoRwIntent(context, intent);
        } else if(callback != null){
            callback.accept(context);
        }
    }

    public static void startIntentActivity( Intent intent, ActivityContextProvider cc) {
        startRoRwActivity(cc, intent, null, null);
    }

    public static void startIntentActivityForResult( Intent  intent,  Integer requestCode, ActivityContextProvider provider) {
        startRoRwActivity(provider, intent, requestCode, null);
    }

    public static void startIntentActivityWithBundle( Intent  intent,  Integer requestCode,  Bundle bundle, ActivityContextProvider provider) {
        startRoRwActivity(provider, intent, requestCode, bundle);
    }

    public void launchIntent(Intent intent) {
        contextProvider.ifPresentOrElse(c -> startIntentActivity(intent, c), noProviderAction);
    }

    public void launchIntentForResult(Intent intent, Integer requestCode) {
        contextProvider.ifPresentOrElse(c -> startIntentActivityForResult(intent, requestCode, c), noProviderAction);

    }

    public void launchIntentWithBundle(Intent intent, Integer requestCode, Bundle bundle) {
        contextProvider.ifPresentOrElse(c -> startIntentActivityWithBundle(intent, requestCode, bundle, c), noProviderAction);

    }

    public void upgradeRoRw(Bundle bundle) {
        contextProvider.ifPresentOrElse(c -> launchRoRwUpgrade(bundle, c), this::reportNoRoRwProvider);
    }

    public final void reportNoRoRwProvider() {
        log.err(".startRoRwSwitch: Context provider is null");
    }

    public final void reportNoProvider() {
        log.err(".startActivityRwMode. Context provider is absent");
    }


    public boolean isHandled() {
        return handled;
    }

    /**
     * Sends the bundle, or only the originator key, as an intent with the action the receiver
     * listens for, through the auth check with this object as handler. A direct launch applies it
     * at once through handleRoRwIntent.
     */
    public final void launchRoRwUpgrade( Bundle bundle, ActivityContextProvider c) {
         Activity currActivity = c.getActivity();
        // Nothing happens, and nothing is logged, when the provider has no activity.
        if (currActivity != null) {
             Intent intent = new Intent("cylerel.RO_RW_UPGRADE_ACTION");
            if (bundle != null) {
                // The caller's bundle is changed in place to carry the originator key.
                bundle.putString("cylerel.base.RO_RW.originator", subscriptionKey);
                intent.putExtras(bundle);
            } else {
                intent.putExtra("cylerel.base.RO_RW.originator", subscriptionKey);
            }
            launchWithAuthCheck(currActivity, null, null, intent, this);
        }
    }

    /**
     * Same path as launchRoRwUpgrade, but the intent names a dialog id instead of an activity
     * class.
     */
    public final void startDialogInRwMode( final int id, ActivityContextProvider c) {
         Activity currActivity = c.getActivity();
        if (currActivity != null) {
             Intent intent = ActivityContextProvider.createDialogUpgradeIntent(subscriptionKey, id);
            launchWithAuthCheck(currActivity, null, null, intent, this);
        }
    }

    public void showDialogInRwMode( final int id) {
        contextProvider.ifPresentOrElse(c -> startDialogInRwMode(id, c), this::reportNoDialogProvider);
    }

    public final void reportNoDialogProvider() {
        log.err(".showDialogInRwMode: Context provider is null");
    }

    @Override
    public final boolean handleRoRwIntent( Context context,  Intent intent) {
        // A non-activity context is swapped for the provider's activity. If the provider is empty
        // or returns no activity, the result is false.
        if (!(context instanceof Activity)) {
            context = contextProvider.map(ActivityContextProvider::getActivity).orElse(null);
        }
        return context != null && handleUpgradeIntent((Activity) context, intent);
    }

    public boolean handleUpgradeIntent(Activity activity,  Intent intent) {
        log.log("onRoRwUpgrade app = " + activity + " intent = " + intent);
        if(intent != null) {
             String activityClassName = intent.getStringExtra("cylerel.base.RO_RW.activityclass");

            // An activity class name takes priority; the dialog id is read only when no class name
            // is present.
            if (StringUtils.isNotEmpty(activityClassName)) {
                try {
                     Class< ? > activityClass = Class.forName(activityClassName);

                     Intent startIntent = new Intent();
                    startIntent.setClass(activity, activityClass);

                     Bundle bundle = intent.getBundleExtra("cylerel.base.RO_RW.activitybundle");

                    if (bundle != null) {
                        startIntent.putExtras(bundle);
                    }

                    // Flags from the upgrade intent are copied so that the rebuilt start intent
                    // keeps the caller's launch flags.
                    startIntent.setFlags(intent.getFlags()); //transfer flags

                     // Integer.MIN_VALUE marks an absent request code and leads to a plain
                     // startActivity. Any other value, negative ones included, uses
                     // startActivityForResult.
                     int startForResultCode = intent.getIntExtra("cylerel.base.RO_RW.startForResultCode", Integer.MIN_VALUE);

                    if (startForResultCode != Integer.MIN_VALUE) {
                        activity.startActivityForResult(startIntent, startForResultCode);
                    } else {
                        activity.startActivity(startIntent);
                    }
                } catch (ClassNotFoundException e) {
                    log.err(" can't process intent. Class was not found for name " + activityClassName);
                }
                // True is returned even when the class could not be loaded, because the intent was
                // recognized as an activity request.
                return true;
            }
            int dialogId = intent.getIntExtra("cylerel.base.RO_RW.dialogId", Integer.MIN_VALUE);

            if (dialogId != Integer.MIN_VALUE) {
                activity.showDialog(dialogId);
                return true;
            }
        }
        return false;
    }

    public void release() {
        if (receiver != null) {
             Context context = AppServices.getPlatformStore().getContext().getApplicationContext();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        // Emptying the provider makes later launch calls log an error instead of using the
        // released activity.
        contextProvider = BackPressResult.empty();
        // Setting the receiver to null makes a second release() skip unregistering.
        receiver = null;
    }

    /**
     * Called from the log field's initializer, so an override runs before the subclass's own
     * fields are set.
     */
    public String getLogTag() {
        return "RoRwSwitchLogic";
    }


}
