/*
 * Declares the service locator that AppServices forwards to. Most members are getters that hand
 * out the platform's navigation, intent, session, subscription and storage helpers, and a few act
 * directly, such as requesting permissions, showing messages or fragments, and attaching an
 * activity. An implementation is installed through AppServices.setServices, and the static
 * wrappers there call into it, so one must be installed before any of them run. Two default
 * methods need no implementation: one starts the IB Key device-id recovery screen, the other reads
 * the stored confirm-transmit setting.
 */
package app.broker;

import android.app.Activity;
import android.content.Context;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import fyi.FyiHandler;
import cylerel.activity.base.ContentRefresher;
import cylerel.activity.orders.orderconditions.ConditionsEditorRequest;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.fyi.FyiDialogs;
import cylerel.shared.persistent.PersistentStore;
import login.LoginCredentials;

/**
 * The full surface of platform services used through {@link AppServices}.
 */
public interface AppServiceLocator {
    /**
     * Reported by AppServices.isTradingEnabled, which is separate from AppServices.isInitialized:
     * that one only checks that a locator is installed.
     */
    boolean isInitialized();

    ContentRefresher getBaseActivityHelper(Activity activity);

    void requestPermissions(Context context, String[] perms);

    void startLaunch(Context context, ActivityResultLauncher launcher, ConditionsEditorRequest request);

    OrderCancelConfirmation getStartupAction();

    OrderIntentFactory getOrderFactory();

    StringIntentFactory getIntentFactory();

    ActivityLauncher getActivityLauncher();

    FragmentNavigator getHelperFactory();

    FyiDialogs getFyiCenter();

    ActivityRegistry getActivityRegistry();

    ClassIntentRegistry getNavigationFactory();

    /**
     * Both getRouter and getRecordViewer return a RecordViewer; AppServices reaches the first as
     * getClassRegistry and the second as getWatchlistStore.
     */
    RecordViewer getRouter();

    Class getMainClass();

    FyiHandler getFyiHandler(Object o);

    void attachActivity(Activity activity);
    Activity getTopActivity();
    AppSessionFacade getSessionFacade();
    StringLauncher getAlertFactory();
    void setCredentials(LoginCredentials credentials);
    BottomSheetFactory getBottomSheetFactory();
    LaunchIntentProvider getClassProvider();
    void showMessage(String message);
    void showFragment(FragmentManager fragmentManager, Activity activity, String layoutId);
    IdLauncher getLinkFactory();
    ContextChecker getTradeFactory();
    TradeIntentFactory getPageIntents();
    ActivityOpener getDialogFactory();
    PersistentStore getPersistentStore();
    ContextIntentFactory getContextFactory();
    PortfolioNavigator getPortfolioFactory();
    MultiIntentFactory getProfileFactory();
    SubscriptionManager getSubscriptionManager();
    PlatformAccess getPlatformAccess();
    void setPlatformContext(BaseTwsPlatform.PlatformContext ctx);
    ContextAction getContextAction();
    RecordViewer getRecordViewer();

    /** Moves the user's IB Key from another device to this one (the key's device-id recovery flow). */
    default void startMigration(android.app.Activity activity, boolean fromLogin) {
        // Calls the recovery activity's static starter and passes fromLogin through unchanged.
        cylerel.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(activity, fromLogin);
    }

    /** The user asked to confirm each order before it is transmitted (the stored setting; off unless set). */
    default boolean confirmTransmit() {
        // Gives false while PersistentConfig.instance is null, so a call before the config exists
        // gives false rather than a NullPointerException.
        return cylerel.shared.persistent.PersistentConfig.instance != null && cylerel.shared.persistent.PersistentConfig.instance.isConfirmTransmit();
    }
}
