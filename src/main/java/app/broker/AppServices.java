/*
 * Holds one process-wide AppServiceLocator in a public static field and exposes it through static
 * wrappers, most of which forward a single call to it. Every forwarding wrapper dereferences the
 * field, so setServices must run first; isInitialized and instance tolerate a null locator. Many
 * wrappers are renamed on the way (getRouter returns the activity registry, getSettingsStore the
 * startup action), so callers must go by the return type. getLoginNotifier and getCurrentAccount
 * bypass the locator and read from the Control singleton instead.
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

public abstract class AppServices {
    /**
     * Assigned only by setServices and null until then; each forwarding wrapper below dereferences
     * it.
     */
    public static AppServiceLocator services;

    /**
     * Checks only that a locator is installed, not the locator's own isInitialized, which
     * isTradingEnabled reports.
     */
    public static boolean isInitialized() {
        return services != null;
    }

    public static void showMessage(String toShow) {
        services.showMessage(toShow);
    }

    public static Class getMainClass() {
        return services.getMainClass();
    }

    public static void setServices(AppServiceLocator locator) {
        services = locator;
    }

    /** Told when a login completes: the session tracker of Control (times the session). */
    public static control.SessionTracker getLoginNotifier() {
        // Reads the Control singleton and never touches the locator field.
        return control.Control.getInstance().getSessionTracker();
    }

    public static Activity getTopActivity() {
        return services.getTopActivity();
    }

    public static AppSessionFacade getSessionFacade() {
        return services.getSessionFacade();
    }

    /** The installed service locator (null before one is set); callers reach its members through it. */
    public static AppServiceLocator instance() {
        return services;
    }

    /**
     * Asks the installed locator whether it is initialized; unlike isInitialized, this throws a
     * NullPointerException when no locator is set.
     */
    public static boolean isTradingEnabled() {
        return services.isInitialized();
    }

    public static void setPlatformContext(BaseTwsPlatform.PlatformContext context) {
        services.setPlatformContext(context);
    }

    public static void attachActivity(Activity activity) {
        services.attachActivity(activity);
    }

    public static void setLoginCredentials(LoginCredentials creds) {
        services.setCredentials(creds);
    }

    /**
     * Same result as getPlatformStore: the locator's PlatformAccess.
     */
    public static PlatformAccess getInstance() {
        return getPlatformStore();
    }

    public static PlatformAccess getPlatformStore() {
        return services.getPlatformAccess();
    }

    public static IdLauncher getSubscriptionNavigator() {
        return services.getLinkFactory();
    }

    public static StringLauncher getLauncher() {
        return services.getAlertFactory();
    }

    /**
     * Returns the ActivityRegistry despite the name; the locator's own getRouter result is exposed
     * as getClassRegistry.
     */
    public static ActivityRegistry getRouter() {
        return services.getActivityRegistry();
    }

    public static ActivityLauncher getActivityLauncher() {
        return services.getActivityLauncher();
    }

    public static void requestPermissions(Context context, String[] permissions) {
        services.requestPermissions(context, permissions);
    }

    public static void showFragment(FragmentManager fragmentManager, final Activity activity, String content) {
        services.showFragment(fragmentManager, activity, content);
    }

    public static void startLaunch(Context context, ActivityResultLauncher launcher, ConditionsEditorRequest request) {
        services.startLaunch(context, launcher, request);
    }

    /**
     * Returns the locator's startup action, typed OrderCancelConfirmation.
     */
    public static OrderCancelConfirmation getSettingsStore() {
        return services.getStartupAction();
    }

    public static ContextIntentFactory getAccountStore() {
        return services.getContextFactory();
    }

    public static SubscriptionManager getSubscriptionManager() {
        return services.getSubscriptionManager();
    }

    public static StringIntentFactory getNavigator() {
        return services.getIntentFactory();
    }

    public static LaunchIntentProvider getNotifier() {
        return services.getClassProvider();
    }

    public static PersistentStore getPersistentStore() {
        return services.getPersistentStore();
    }

    /**
     * getOrderStore returns the locator's page intents (TradeIntentFactory), while getPageIntents
     * below returns its profile factory (MultiIntentFactory).
     */
    public static TradeIntentFactory getOrderStore() {
        return services.getPageIntents();
    }

    public static MultiIntentFactory getPageIntents() {
        return services.getProfileFactory();
    }

    public static OrderIntentFactory getOrderIntents() {
        return services.getOrderFactory();
    }

    /**
     * Returns whatever handler the locator returns for the object.
     */
    public static FyiHandler getFyiHandler(Object o) {
        return services.getFyiHandler(o);
    }

    public static PortfolioNavigator getPortfolioNavigator() {
        return services.getPortfolioFactory();
    }

    /**
     * Returns the RecordViewer from the locator's getRouter; getWatchlistStore returns the one
     * from getRecordViewer.
     */
    public static RecordViewer getClassRegistry() {
        return services.getRouter();
    }

    public static FyiDialogs getFyiCenter() {
        return services.getFyiCenter();
    }

    public static ActivityOpener getDialogNavigator() {
        return services.getDialogFactory();
    }

    /**
     * Returns the locator's navigation factory, a ClassIntentRegistry, not the ActivityRegistry
     * that getRouter returns.
     */
    public static ClassIntentRegistry getActivityRegistry() {
        return services.getNavigationFactory();
    }

    public static ContextAction getLinkHandler() {
        return services.getContextAction();
    }

    public static BottomSheetFactory getBottomSheetFactory() {
        return services.getBottomSheetFactory();
    }

    public static ContentRefresher getBaseActivityHelper(Activity context) {
        return services.getBaseActivityHelper(context);
    }

    public static FragmentNavigator getProfileIntents() {
        return services.getHelperFactory();
    }

    public static ContextChecker getPortfolioStore() {
        return services.getTradeFactory();
    }

    public static RecordViewer getWatchlistStore() {
        return services.getRecordViewer();
    }

    /** The account the session has selected (null before a login). */
    public static account.Account getCurrentAccount() {
        // Goes to Control directly, not through the locator.
        return control.Control.getInstance().getSelectedAccount();
    }
}
