/*
 * Routes navigation-menu selections to their destinations and keeps the menu refreshed while it is
 * shown. The constructor subscribes to the connection monitor, web app registry, persistent config
 * and flag holder (when listening), plus one menu-items source, and unregister removes the same
 * set, so each handler needs a matching unregister call. A selection normally enters through
 * openDestination, which may wait for the activity's navigateAway callback, then openTarget picks
 * a runnable, extras action, account action, link or plain navigate in that order. navigate either
 * reuses the current screen, opens RootContainerActivity with a fragment class, opens an SSO
 * target, or hands an intent to launchNavIntent. launchNavIntent collapses the activity stack to
 * NavMenuBlankActivity before launching, unless the intent carries "no_collapse".
 */
package cylerel.activity.navmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import control.Control;
import control.ControlFlags;
import control.FlagListener;
import control.LogoutReason;
import control.StateListener;

import cylerel.activity.base.ActivityCollapser;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.ActivityMarker;
import cylerel.activity.base.ActivityStateMode;
import cylerel.activity.base.AsyncActivityHost;
import cylerel.activity.base.BackPressHandler;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.base.BaseSingleFragmentActivity;
import cylerel.activity.base.ContentRefresher;
import cylerel.activity.base.NavigationRootCheck;
import cylerel.activity.converter.CloseCurrenciesActivity;
import cylerel.activity.converter.ConverterActivity;
import cylerel.activity.liveorders.ValreDexActivity;
import cylerel.activity.main.RootContainerActivity;
import cylerel.activity.selectcontract.QueryContractActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.ActivityUpgradeCallback;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.app.AsyncHost;
import cylerel.shared.app.BaseClient;
import cylerel.shared.app.LogoutHelper;
import cylerel.shared.fyi.NotificationMode;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.UserPersistentStorage;
import cylerel.shared.selectcontract.RedirectTarget;
import cylerel.shared.ui.component.MessageDialogs;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.SelectContractIntents;

import strings.ResourceStrings;

import java.util.function.Predicate;

import links.LinksDescriptor;

import utils.TaggedLogger;
import utils.DeviceUtils;

import app.contract.SecType;

import navigation.AccountNavigator;

import app.login.AccountSession;
import app.broker.AppServices;
import app.broker.DialogFactory;
import app.nav.PageSwitcher;
import app.intro.FeedbackHelper;
import fyi.FyiSettings;
import advisors.InteractiveAdvisors;
import navigation.NavigateAwayHost;
import summary.SummaryMenuItems;
import ssoserver.AuthHeader;
import util.StringUtils;
import features.FeatureFlags;
import webdrv.WebAppRegistry;
import app.broker.ActivityLauncher;

public abstract class NavMenuHandler implements FlagListener, StateListener, ContentRefresher, NavMenuItemsSource.Listener, control.PreferenceListener {

	public final AppCompatActivity activity;
	/**
	 * When false, only the menu-items source is subscribed; unregister reads the same flag so it
	 * removes exactly what the constructor added.
	 */
	public final boolean listening;
	/**
	 * The prefix is the runtime subclass name, so log lines show the concrete handler.
	 */
	public final TaggedLogger logger = new TaggedLogger(getClass().getSimpleName() + ": ");

	public NavMenuHandler(AppCompatActivity activity, boolean listening) {
		this.activity = activity;
		this.listening = listening;
		if (listening) {
			Control.getInstance().connectionMonitor().addListener(this);
			WebAppRegistry.addListener(refreshOnUi);
			PersistentConfig.instance.addListener(this);
			Control.getInstance().getStateHolder().addFlagListener(this);
		}
		// The mode is read again in unregister, so it must match the value seen here for this
		// listener to be removed from the same source.
		if (ControlFlags.isAccountSummaryMode()) {
			SummaryMenuItems.instance.addListener(this);
		} else {
			NavigationMenuItems.instance.addListener(this);
		}
	}

	/**
	 * Listeners may call back from any thread; posting through runOnUiThread makes refresh run on
	 * the activity's main thread.
	 */
	public final Runnable refreshOnUi = new Runnable() {
		@Override public void run() {
			activity.runOnUiThread(() -> refresh());
		}
	};

	@Override public void onStateChanged() {
		refreshOnUi.run();
	}

	@Override public void onChanged(String eventId, Object data) {
		// no-op
	}

	@Override public boolean isOnUi() {
		return true;
	}

	/**
	 * Only a flag turning on triggers a refresh; a flag turning off leaves the menu as it is.
	 */
	@Override public void onFlagChanged(ControlFlags controlFlag, boolean enabled) {
		if (enabled) {
			refreshOnUi.run();
		}
	}

	/**
	 * Returns true when the event is consumed. An open start drawer is closed first, then an open
	 * end drawer, and only then is the back key treated as leaving a navigation root. A null menu
	 * skips both drawer checks.
	 */
	public static boolean handleBackPress(int keyCode, Activity activity, NavigationMenu navigationMenu) {
		if (navigationMenu != null && navigationMenu.drawerLayout().isDrawerVisible(Gravity.START)) {
			navigationMenu.drawerLayout().closeDrawer(Gravity.START);
			return true;
		}
		if (navigationMenu != null && navigationMenu.drawerLayout().isDrawerVisible(Gravity.END)) {
			navigationMenu.drawerLayout().closeDrawer(Gravity.END);
			return true;
		}

		if (KeyEvent.KEYCODE_BACK == keyCode && isNavigationRootActivity(activity)) {
			// If the activity is a BackPressHandler whose backPressAction yields a handled mode,
			// this branch is skipped and the method returns false.
			if (!(activity instanceof BackPressHandler) || !((BackPressHandler) activity).backPressAction().filter((Predicate<ActivityStateMode>) ActivityStateMode::isHandled).isPresent()) {
				backOrShowDialog(activity, navigationMenu);
				return true;
			}
		}

		return false;
	}

	public static void backOrShowDialog(Activity activity, NavigationMenu navigationMenu) {
		// Depending on the stored preference, back either opens the drawer or shows the activity's
		// managed dialog with id 98; with a null menu the drawer case does nothing.
		if (PersistentConfig.instance.backKeyOpensNavMenu()) {
			// Popup main navigation drawer when the user presses the back key
			if (navigationMenu != null) {
				navigationMenu.showNavMenu();
			}
		} else {
			activity.showDialog(98);
		}
	}

	public static String getBundleString(Bundle bundle, String key) {
		return bundle != null ? bundle.getString(key) : null;
	}

	/**
	 * Must mirror the constructor so no source keeps a reference to this handler and its activity.
	 */
	public void unregister() {
		if (listening) {
			Control.getInstance().connectionMonitor().removeListener(this);
			WebAppRegistry.removeListener(refreshOnUi);
			PersistentConfig.instance.removeListener(this);
			Control.getInstance().getStateHolder().removeFlagListener(this);
		}
		if (ControlFlags.isAccountSummaryMode()) {
			SummaryMenuItems.instance.removeListener(this);
		} else {
			NavigationMenuItems.instance.removeListener(this);
		}
	}

	/**
	 * Use this method to open a navigation destination
	 */
	public void openDestination(final NavigationTarget navigationTarget) {
		// The activity gets a chance to finish or confirm leaving its current state; the target is
		// opened only from its callback, and nothing happens if it never calls back.
		if (activity instanceof NavigateAwayHost) {
			((NavigateAwayHost) activity).navigateAway(() -> {
				openTargetDeferred(navigationTarget);
			});
			return;
		}

		openTarget(navigationTarget);
	}

	/**
	 * The first available piece of the target wins. For example, a target whose intent has extras
	 * and which also has an account action goes through the extras path, and the account action is
	 * not used.
	 */
	public final void openTarget(final NavigationTarget navigationTarget) {
		Runnable navExecutor = navigationTarget.navigationRunnable();
		if (navExecutor != null) {
			navExecutor.run();
			return;
		}

		LinksDescriptor linksAction = navigationTarget.linksDescriptor();
		String accountNavigateAction = navigationTarget.accountAction();
		Intent intent = navigationTarget.intent();
		Bundle extras = intent != null ? intent.getExtras() : null;

		// extras may carry special navigation actions
		if (null  != extras) {
			// This key first passes through RoRwSwitchLogic, and the extras are handled only from
			// its callback.
			if (extras.get("FULLAUTH_CUSTOM_NAV_EXTRA") != null) {
				final Bundle passedExtras = extras;
				RoRwSwitchLogic.launchForActivity(activity, (context) -> handleExtrasDeferred(passedExtras, intent, navigationTarget, (Context) context));
				return;
			}

			// Any non-null extras bundle ends here; handleExtras falls back to navigate when no
			// known key is present.
			handleExtras(extras, intent, navigationTarget);
			return;
		}
		
		if (accountNavigateAction != null) {
			AccountNavigator.openAccountAction(activity, accountNavigateAction);
			return;
		}
		
		if (linksAction != null) {
			DeviceUtils.openLink(linksAction);
			return;
		}

		// Reached only when the target has no runnable, no intent extras, no account action and no
		// link.
		navigate(navigationTarget.targetClass(), navigationTarget.authHeader(), intent);
	}

	public void handleExtras(Bundle bundle, Intent intent, NavigationTarget navigationTarget) {
		// The first matching key wins, in this order. Some keys are tested with get() != null and
		// others with containsKey, so a key mapped to a null value only matches the containsKey
		// checks.
		if (bundle.get("UPGRADE") != null) {
			AccountSession.instance().upgrade();
		} else if (bundle.get("LOGOUT") != null) {
			// Not connected shows dialog 3; connected but the connection monitor inactive logs the
			// session out directly; otherwise a user logout goes through LogoutHelper.
			if (!AccountSession.instance().isConnected()) {
				activity.showDialog(3);
			} else if (!Control.getInstance().connectionMonitor().isActive()) {
				AccountSession.instance().session().logout();
			} else {
				LogoutHelper.logout(LogoutReason.USER);
			}
		} else if (bundle.containsKey("BETA_VERSION_EXTRA")) {
			AccountSession.instance().openUrl("https://play.google.com/apps/testing/cylerel.app", false);
			FeedbackHelper.logFeedback("BETA");
		} else if (bundle.get("NOTIFICATION") != null) {
			startNotification(navigationTarget.targetClass(), intent);
		} else if (bundle.get("FULLAUTH_EXTRA") != null) {
			// Same RoRwSwitchLogic gate as the custom-nav key, after which the target is opened
			// with navigate.
			RoRwSwitchLogic.launchForActivity(activity, (context) -> startTargetDeferred(navigationTarget, intent, (Context) context));
		} else if (bundle.get("CONVERT_EXTRA") != null) {
			ConverterActivity.startActivity((BaseActivity) activity, null);
		} else if (bundle.get("IBOT_FEEDBACK") != null) {
			FeedbackHelper.sendFeedback(activity);
		} else if (bundle.get("BUY_ORDER_EXPANDABLE") != null) {
			// The order-edit intent is built with 'B' here and 'S' for the sell key.
			openOrderExpandable('B');
		} else if (bundle.get("SELL_ORDER_EXPANDABLE") != null) {
			openOrderExpandable('S');
		} else if (bundle.get("BOOK_TRADER_EXPANDABLE") != null) {
			openAlraFen();
		} else if (bundle.get("OPTIONS_EXPANDABLE") != null) {
			openOptions();
		} else if (bundle.get("CLOSE_CURRENCIES_EXPANDABLE") != null) {
			openCloseCurrencies();
		} else if (bundle.containsKey("MANAGE_MY_ACCOUNT_EXTRA")) {
			Toast.makeText(activity, ResourceStrings.getString(R.string.LOGIN_TO_CLIENT_PORTAL), Toast.LENGTH_LONG).show();
		} else if (bundle.containsKey("PENDING_PORTAL_TASKS")) {
			FeatureFlags featureFlags = FeatureFlags.instance();
			// When the feature is unavailable the selection does nothing.
			if (featureFlags.pendingPortalTasks().isAvailable()) {
				FeatureFlags flags = FeatureFlags.instance();
				BaseClient.getInstance().loginWithSso(activity, flags.pendingPortalTasks().target());
			}
		} else if (bundle.containsKey("INTERACTIVE_ADVISORS_ID")) {
			InteractiveAdvisors.open(activity);
		} else if (bundle.containsKey("FEEDBACK")) {
			UserPersistentStorage.getInstance().setFeedbackRequested(true);
			// The casts require the activity to be a BaseActivity.
			String codename = ControlFlags.isAccountSummaryMode() ? "Account Summary" : "Navigation Menu";
			((BaseActivity)activity).getOrCreateFeedbackLogic().showFeedbackSheet(codename);
		} else {
			navigate(navigationTarget.targetClass(), navigationTarget.authHeader(), intent);
		}
	}

	/**
	 * opens root activity
	 * @param extras - extras for the activity
	 * @param fragment - to open
	 */
	public final void startRootContainer(Bundle extras, Class fragment) {
		// Extras are copied before the fragment class is added, so the fragment key overrides any
		// extra with the same name.
		Intent intent = new Intent(activity, RootContainerActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("cylerel.root.fragment", fragment);
		startNavIntent(intent);
	}

	public final void startNotification(Class activity, Intent intent) {

		AsyncHost host = AppServices.getSessionFacade().getAsyncHost();
		// Bulletin mode needs a session async host and a non-restricted state.
		boolean useBulletin = host != null && !ControlFlags.isRestricted();
		
		// With FYI settings disabled the mode is TWS_PUSH whatever useBulletin is; enabled with a
		// host and unrestricted gives BULLETIN; enabled otherwise gives FYI.
		NotificationMode notificationMode =
				!FyiSettings.instance().isEnabled() ? NotificationMode.TWS_PUSH :
						useBulletin ? NotificationMode.BULLETIN 
								: NotificationMode.FYI;

		intent.putExtra("cylerel.fyi.notification_mode", 
				notificationMode.codeName());
		
		// The parameter named activity is the target class and shadows the field; it is passed to
		// navigate as the class to open.
		NavMenuHandler.this.navigate(activity, null, intent);
	}

	public void onShow() {
		// override me
	}

	public void onHide() {
		// override me
	}

	/**
	 * shows dialog message
	 */
	public void showMessage(String message) {
		// Same deferral as openDestination, so the dialog appears only once the activity lets go.
		if (activity instanceof NavigateAwayHost) {
			((NavigateAwayHost) activity).navigateAway(() -> {
				showMessageNow(message);
			});
		} else {
			MessageDialogs.show(activity, message);
		}
	}

	private void openOrderExpandable(char type) {
		Intent intent = SelectContractIntents.createOrderEditIntent(
				activity, type, null, false);
		// "no_collapse" makes launchNavIntent start the editor directly on top of the current
		// stack.
		intent.putExtra("no_collapse", "true");
		startNavIntent(intent);
	}

	public final void openAlraFen() {
		// Builds a contract-selection redirect to BOOK_TRADER with the listed security types and
		// the joined search type codes.
		Intent intent = SelectContractIntents.createRedirectIntent(
				activity,
				new String[]{
						SecType.INDEX.toString(),
						SecType.BAG.toString(),
						SecType.BOND.toString(),
						SecType.BILL.toString(),
						SecType.FIXED.toString(),
						SecType.FUND.toString()},
				SecType.joinTypeCodes(
						SecType.getSearchTypes()),
				RedirectTarget.BOOK_TRADER);
		intent.putExtra("no_collapse", "true");
		startNavIntent(intent);
	}

	public final void openCloseCurrencies() {
		CloseCurrenciesActivity.startActivity((BaseActivity) activity, "clspcsh");
	}

	public final void openOptions() {
		Intent intent = ActivityLauncher.createOptionsIntent(activity);
		intent.putExtra("no_collapse", "true");
		startNavIntent(intent);
	}

	public final void showMessageNow(String message) {
		MessageDialogs.show(activity, message);
	}

	private void startNavIntent(Intent intent) {
		// Only explicit intents are logged; the intent is launched either way.
		if (intent.getComponent() != null) {
			logger.log("Nav Menu " + intent.getComponent().getClassName() + " clicked " + intent, true);
		}

		launchNavIntent(activity, intent);
	}
	
	public static void launchNavIntent(Activity activity, final Intent intent) {
		// Any non-null value counts, so the "true" strings used above all take the direct path.
		if (intent.getStringExtra("no_collapse") != null) {
			BaseUIUtil.launchIntent(activity, intent);
		} else {
			// The launch is deferred until the collapse finishes, and it uses whichever activity
			// is current at that moment rather than the original one.
			ActivityUpgradeCallback callback = new ActivityUpgradeCallback() {
				@Override
				public void onUpgradeStateChanged(Activity currentActivity, boolean isUpgrading) {
					if (!isUpgrading && null !=  currentActivity) {
						BaseUIUtil.launchIntent(currentActivity, intent);
					}
				}

				@Override
				public boolean canUpgrade(Activity activity) {
					// Allowed only when the current activity already is the intent's target and is
					// not a RootContainerActivity.
					return canNavigateTo(activity, intent) && !(activity instanceof RootContainerActivity);
				}
			};

			// Collapses the stack down to NavMenuBlankActivity before the callback launches the
			// intent.
			ActivityCollapser.getInstance().collapseToActivityWithCallback(activity, NavMenuBlankActivity.class, callback);
		}
	}

	public static boolean canNavigateTo(Activity currentActivity, Intent intent) {
		return isNavMenuTarget(currentActivity, intent);
	}

	public static boolean hasFullAuthMismatch(Activity currentActivity, Intent targetIntent) {
		// True only for QueryContractActivity when exactly one side is in full-auth mode. The
		// current intent counts when it has any FULLAUTH_EXTRA string, the target only when that
		// string equals "FULLAUTH_EXTRA". For example, current opened with full-auth and target
		// without gives true, so the screen is not treated as already open.
		return (currentActivity instanceof QueryContractActivity
				&& (getBundleString(currentActivity.getIntent().getExtras(), "FULLAUTH_EXTRA") != null
				^ "FULLAUTH_EXTRA".equals(getBundleString(targetIntent.getExtras(), "FULLAUTH_EXTRA"))));
	}

	public static boolean isOrdersSearching(Activity currentActivity) {
		// An orders screen in search mode is never treated as the already-open target, so
		// selecting it starts a fresh launch.
		return currentActivity instanceof ValreDexActivity && ((ValreDexActivity)currentActivity).isInSearchMode();
	}

	public static boolean isNavigationRootActivity(Object activity) {
		// Marker activities count as roots unless they implement NavigationRootCheck and report
		// otherwise.
		return activity instanceof ActivityMarker && (!(activity instanceof NavigationRootCheck) || ((NavigationRootCheck) activity).isNavigationRoot());  
	}

	public static boolean isNavMenuTarget(Activity currentActivity, Intent targetIntent) {
		// Requires an explicit component whose class matches the current activity, with no search
		// mode and no full-auth mismatch.
		return targetIntent.getComponent() != null 
				&& ActivityCollapser.isActivityClassNamed(currentActivity, targetIntent.getComponent().getClassName())
				&& !isOrdersSearching(currentActivity)
				&& !hasFullAuthMismatch(currentActivity, targetIntent);
	}

	public void startAfterNavigate(final Class activity, final Intent intent) {
		// Deferred like openDestination; the target is started only from the navigateAway
		// callback.
		if (this.activity instanceof NavigateAwayHost) {
			((NavigateAwayHost) this.activity).navigateAway(() -> {
				startTarget(activity, intent);
			});
			return;
		}
		navigate(activity, null, intent);
	}

	public final void startTarget(final Class activity, final Intent intent) {
		navigate(activity, null, intent);
	}

	public final void openTargetDeferred(final NavigationTarget navigationTarget) {
		openTarget(navigationTarget);
	}

	public final void handleExtrasDeferred(final Bundle bundle, final Intent intent, final NavigationTarget navigationTarget, final Context context) {
		handleExtras(bundle, intent, navigationTarget);
	}

	public final void startTargetDeferred(final NavigationTarget navigationTarget, final Intent intent, final Context context)	{
		navigate(navigationTarget.targetClass(), navigationTarget.authHeader(), intent);
	}

	/**
	 * Opens the given class, SSO target or intent.
	 */
	public final void navigate(Class activityClass, AuthHeader authHeader, Intent intent) {
		// currentActivity is the one DialogFactory reports as current, which can differ from this
		// handler's activity.
		Bundle extras = intent == null ? null : intent.getExtras();
		Activity currentActivity = DialogFactory.getCurrentActivity();

		// Precedence is class, then SSO header, then an already-open intent target, then a fresh
		// intent launch; with all three null nothing happens.
		if (activityClass != null) {
			if (activity instanceof PageSwitcher) {
				((PageSwitcher) activity).switchPage(activityClass, extras);
			} else if (activity instanceof BaseSingleFragmentActivity) {
				ActivityFeatures fragment = ((BaseSingleFragmentActivity) activity).fragment();
				// The same fragment class is first reconfigured in place with the extras;
				// RootContainerActivity is opened only when reconfiguration returns false.
				if (fragment != null && StringUtils.areEqual(activityClass, fragment.getClass()) ) {
					if (!((BaseSingleFragmentActivity) activity).reconfigureCurrentFragmentIfNeeded(extras)) {
						startRootContainer(extras, activityClass);
					}
				} else {
					startRootContainer(extras, activityClass);
				}
			} else {
				startRootContainer(extras, activityClass);
			}
		} else if (authHeader != null) {
			AccountNavigator.openSsoTarget(activity, authHeader);
		} else if (intent != null && intent.getComponent() != null && isNavMenuTarget(currentActivity, intent)) {
			// the target is already open: reconfigure it with the new intent if possible
			if (currentActivity instanceof AsyncActivityHost) {
				((AsyncActivityHost) currentActivity).onReconfigure(intent);
			} else {
				// An already-open target that cannot reconfigure is left as is, and the click is
				// only logged.
				logger.log(intent.getComponent().getClassName() + " click ignored due to already opened", true);
			}
		} else if (intent != null) {
			startNavIntent(intent);
		}
	}
}
