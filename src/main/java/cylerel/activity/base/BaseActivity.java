package cylerel.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import app.login.AccountSubscriptionKeys;

import cylerel.activity.navmenu.NavigationMenu;
import cylerel.app.R;
import cylerel.shared.activity.base.ActivityContextProvider;
import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatesProvider;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.app.Analytics;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.AutoLogoutMgr;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.component.PrivacyAware;
import cylerel.shared.ui.TwsToolbar;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.util.BaseUIUtil;

import listeners.FyiListener;
import toast.AsyncToast;
import util.LogSink;
import utils.BackPressResult;
import utils.TaggedLogger;
import toast.AsyncWizard;

/**
 * Base of the app's screens. It keeps the screen's subscription (found again by its key when the
 * screen is recreated) bound while the screen lives and subscribed while it is resumed, tracks the
 * lifecycle in {@link #states()}, puts the title bar (customTitleLayoutId) above the content, and
 * runs the subclass callbacks "guarded": an exception in onCreateGuarded, onResumeGuarded, ... is
 * logged and reported instead of crashing the app.
 */
public abstract class BaseActivity<T extends BaseSubscription> extends AppCompatActivity
        implements AsyncActivityHost, StatesProvider, SubscriptionProvider, AppStartupParamsMgr.StartupModeHost,
        ActivityContextProvider, HeaderFyiHost, FyiListener, PrivacyAware, BackPressHandler, BottomSheetSnackHost {

    /** What the screen's content is put in: a plain panel, or a CoordinatorLayout (snackbars, bottom sheets). */
    public enum ContainerType { LINEAR_LAYOUT, COORDINATOR_LAYOUT }

    /** customTitleLayoutId value for a screen without a title bar. */
    public static final int NO_TITLE = -1;
    /** Dialog id of the page configuration menu. */
    public static final int PAGE_CONFIG_DIALOG_ID = PageConfigProvider.PAGE_CONFIG_DIALOG_ID;

    public final ActivityState m_states = new ActivityState(this);
    public final BaseLogic m_baseLogic = new BaseLogic(this);
    public T m_subscription;
    public View m_contentView;
    private boolean m_noTitle;
    public TwsToolbar m_toolbar;
    public Bundle m_savedState;
    public LogSink m_logger;
    public NavigationMenu m_navigationMenu;
    public Tooltip m_tooltip;
    /** Width of the navigation menu panel. */
    public static final int NAV_MENU_WIDTH_DP = 300;
    /** Intent extra: the screen is opened as a root of the navigation. */
    public static final String OPEN_IN_ROOT = "open_in_root";
    public final List<BroadcastReceiver> m_receivers = new ArrayList<>();
    public ContainerType m_rootContainerType = ContainerType.LINEAR_LAYOUT;
    public RoRwSwitchLogic m_roRwSwitchLogic;

    // ---- the subscription

    /** The key the screen's subscription is kept under; one per screen class by default. */
    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return new BaseSubscription.SubscriptionKey(getClass().getName());
    }

    /** The subscription kept under this screen's key, or null. */
    @SuppressWarnings("unchecked")
    public T locateSubscription() {
        return (T) AccountSubscriptionKeys.find(createSubscriptionKey());
    }

    /** The subscription kept under the given key, or null. */
    @SuppressWarnings("unchecked")
    public <S extends BaseSubscription> S locateSubscription(BaseSubscription.SubscriptionKey key) {
        return (S) AccountSubscriptionKeys.find(key);
    }

    /**
     * The screen's subscription: the one kept under its key; a screen without one gets the empty
     * subscription. Screens that create their own override this.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        return m_subscription != null ? m_subscription : (T) BaseSubscription.EMPTY;
    }

    public void setSubscription(T subscription) {
        m_subscription = subscription;
    }

    /** The next resume of the screen does not subscribe (a collapse passes through it). */
    public void ignoreSubscribeRequest() {
        BaseSubscription s = getSubscription();
        if (s != null) {
            s.ignoreSubscribeRequest();
        }
    }

    public app.feedback2.FeedbackHelper m_feedbackLogic;

    /** The screen's feedback logic (feedback panel and sheet); screens with their own feedback views override it. */
    public app.feedback2.FeedbackHelper createFeedbackLogic() {
        return new app.feedback2.FeedbackHelper(this);
    }

    /** Made on first use and kept for the screen's life. */
    public app.feedback2.FeedbackHelper getOrCreateFeedbackLogic() {
        if (m_feedbackLogic == null) {
            m_feedbackLogic = createFeedbackLogic();
        }
        return m_feedbackLogic;
    }

    public Activity activity() {
        return this;
    }

    /** The app's platform (its services; exitApp leaves the app). Null before it is created. */
    public BaseTwsPlatform service() {
        return BaseTwsPlatform.getInstance();
    }

    public LogSink logger() {
        if (m_logger == null) {
            m_logger = new TaggedLogger(getClass().getSimpleName());
        }
        return m_logger;
    }

    public void logState(String msg) {
        logger().log(msg + " states: " + m_states);
    }

    /** The screen was opened as a root of the navigation (from the navigation menu). */
    public boolean openInRoot() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(OPEN_IN_ROOT, false);
    }

    /** The toolbar's navigation button was tapped: back, unless the screen is a navigation root. */
    public void onNavMenuClick(View v) {
        NavigationMenu menu = navigationDrawer();
        if (openInRoot() && menu != null) {
            menu.toggleMenu();
        } else {
            onBackPressed();
        }
    }

    public void setNavigationType(TwsToolbar.NavDefaultDrawable type) {
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.setNavigationType(type);
        }
    }

    /** Re-reads the title bar (title, navigation button) after the screen's state changed. */
    public void refreshToolbar() {
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.setNavigationType(openInRoot() ? TwsToolbar.rootNavigationType() : TwsToolbar.NavDefaultDrawable.BACK);
            View nav = toolbar.getNavigationView();
            if (nav != null) {
                nav.setOnClickListener(this::onNavMenuClick);
            }
            View search = toolbar.findViewById(R.id.title_search_icon);
            if (search != null) {
                View.OnClickListener searchListener = getSearchClickListener();
                search.setOnClickListener(searchListener);
                search.setVisibility(searchListener != null ? View.VISIBLE : View.GONE);
            }
        }
        m_baseLogic.refreshMenu();
    }

    /** The title bar's search button action (title layouts with a search icon); null: no search. */
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    /** The navigation survey (customer experience prompt) may be shown over this screen. */
    public boolean canShowNavigationCes() {
        return true;
    }

    /** Opens the screen's search: the contract search, unless the screen opens its own. */
    public void startSearch() {
        startActivity(app.broker.ActivityLauncher.createSearchIntent(this));
    }

    /** Whether the screen may show the SMS-to-IB-Key offer; order and post-trade screens say no. */
    public boolean allowSmsToIbKeyAds() {
        return true;
    }

    /** A fragment of this screen was resumed (screens whose title bar follows it refresh it). */
    public void onFragmentResumed(ActivityFeatures fragment) {
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public ActivityState states() {
        return m_states;
    }

    public BaseLogic baseLogic() {
        return m_baseLogic;
    }

    public boolean isPausedOrDestroyed() {
        return m_states.isPaused() || m_states.isDestroyed() || isFinishing() || isDestroyed();
    }

    // ---- hooks the screens override

    public void preOnCreateGuarded(Bundle savedInstanceState) { }

    public void onCreateGuarded(Bundle savedInstanceState) { }

    public void onResumeGuarded() { }

    public void onPostResumeGuarded() { }

    public void onPauseGuarded() { }

    public void onDestroyGuarded() { }

    public void onSaveInstanceStateGuarded(Bundle outState) { }

    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) { }

    public void onNewIntentGuarded(Intent intent) { }

    public void onConfigurationChangeGuarded(Configuration newConfig) { }

    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) { }

    /** Sets up what Back does on this screen; called from onCreate. Screens with their own Back override it. */
    public void setupBackPressed() {
        logger().debug(".setupBackPressed default back handling");
    }

    /** The page configuration menu may open as a bottom sheet. */
    public boolean supportsBottomSheetConfigMenu() {
        return true;
    }

    /** Set before the content: what the content is put in (see wrapContentPanelIfNeeded). */
    public void setRootContainerType(ContainerType type) {
        m_rootContainerType = type;
    }

    /** The content as put into the screen: in a CoordinatorLayout when the screen asks for one. */
    public View wrapContentPanelIfNeeded(View contentHolder) {
        if (m_rootContainerType == ContainerType.COORDINATOR_LAYOUT && !(contentHolder instanceof CoordinatorLayout)) {
            CoordinatorLayout coordinator = new CoordinatorLayout(this);
            coordinator.setId(R.id.coordinator_layout);
            coordinator.addView(contentHolder, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return coordinator;
        }
        return contentHolder;
    }

    /** The screen's subscription subscribes when the screen resumes; false leaves it to the screen (web screens). */
    public boolean subscribeOnResumeEvent() {
        return true;
    }

    /** The impact trade launchpad may open from this screen. */
    public boolean enableImpactTradeLaunchpad() {
        return isImpactState();
    }

    /** The screen hears of its content's layout changes (onLayoutChanged). */
    public boolean allowOnLayoutChanged() {
        return false;
    }

    public void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) { }

    /** The picture-in-picture window of the screen was closed by the user. */
    public void onPipModeCloseWithDismiss() { }

    /** The screen was finished because it was started the wrong way (see allowedToCreate). */
    public void finishedOnIncorrectStartup() { }

    /** The storage permissions asked for were granted (true) or refused. */
    public void onStoragePermissionsChanged(boolean hasPermissions) { }

    @Override
    public boolean showHeaderFyiButton() {
        return true;
    }

    @Override
    public void onFyisUpdated() { }

    @Override
    public void onInNutshellFyiCountUpdated() { }

    /** Back as the screen handles it; empty leaves it to the default. */
    @Override
    public BackPressResult backPressAction() {
        return BackPressResult.defaultResult();
    }

    /** The back key: an open drawer closes first; a navigation root asks before leaving the app. */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return keyCode == android.view.KeyEvent.KEYCODE_BACK && cylerel.activity.navmenu.NavMenuHandler.handleBackPress(keyCode, this, navigationDrawer())
                || super.onKeyDown(keyCode, event);
    }

    /** A bottom sheet (async toast) may show over this screen. */
    @Override
    public boolean allowToShowBottomSheet(AsyncToast bottomSheetItem) {
        return true;
    }

    @Override
    public void showBottomSheet(AsyncToast data) {
        if (allowToShowBottomSheet(data)) {
            showAsyncToastSnackbar(data);
        }
    }

    /** A snackbar with the message; with a link, its action opens it. */
    @Override
    public void showSnackBar(String message, String linkUri, android.util.Pair extra) {
        ViewGroup parent = snackBarView();
        if (parent == null || message == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(parent, Html.fromHtml(message), Snackbar.LENGTH_LONG);
        if (linkUri != null && !linkUri.isEmpty()) {
            snackbar.setAction(android.R.string.ok, v -> openLink(linkUri));
        }
        snackbar.show();
    }

    /** The screen's page configuration menu has items: a page config provider's list is not empty (as its default). */
    public boolean configItemsPresent() {
        java.util.List<?> items = this instanceof PageConfigProvider ? ((PageConfigProvider) this).configItemsList() : null;
        return items != null && !items.isEmpty();
    }

    /** A second start of the same screen soon after the first is ignored (double taps). */
    public boolean debounceActivityIntents() {
        return false;
    }

    public static final long DEBOUNCE_MS = 700;
    public Intent m_lastStartedIntent;
    public long m_lastStartedAt;

    @Override
    public void startActivity(Intent intent, Bundle options) {
        long now = android.os.SystemClock.elapsedRealtime();
        if (debounceActivityIntents() && m_lastStartedIntent != null && intent != null
                && intent.filterEquals(m_lastStartedIntent) && now - m_lastStartedAt < DEBOUNCE_MS) {
            logger().log(".startActivity ignored (repeated) " + intent);
            return;
        }
        m_lastStartedIntent = intent;
        m_lastStartedAt = now;
        super.startActivity(intent, options);
    }

    /** The screen's feedback buttons (empty when it shows none). */
    public List<View> getFeedbackViews() {
        List<View> views = new ArrayList<>();
        View icon = findViewById(R.id.impact_feedback_icon);
        if (icon != null) {
            views.add(icon);
        }
        return views;
    }

    // ---- privacy mode (account values masked)

    @Override
    public boolean privacyMode() {
        return PersistentConfig.instance != null && PersistentConfig.instance.isPrivacyMode();
    }

    /** The privacy toggle of the title bar: shown when the shown fragment allows it. */
    public void setupPrivacyMode() {
        boolean enabled = false;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseFragment && f.isVisible() && ((BaseFragment<?>) f).isPrivacyModeToggleEnabled()) {
                enabled = true;
            }
        }
        setupPrivacyMode(enabled);
    }

    public void setupPrivacyMode(boolean enabled) {
        setupPrivacyMode(enabled, findViewById(R.id.privacy_mode_icon));
        for (View toggle : privacyModeToggles()) {
            setupPrivacyMode(enabled, toggle);
        }
    }

    /** The screen's own privacy toggles besides the title bar's icon (set up with it); none by default. */
    public java.util.List<? extends View> privacyModeToggles() {
        return java.util.Collections.emptyList();
    }

    /** Shows the privacy icon (checked while privacy mode is on); a tap switches privacy mode. */
    public void setupPrivacyMode(boolean enabled, View privacyIcon) {
        if (privacyIcon == null) {
            return;
        }
        BaseUIUtil.setVisible(privacyIcon, enabled);
        if (privacyIcon instanceof android.widget.Checkable) {
            ((android.widget.Checkable) privacyIcon).setChecked(privacyMode());
        }
        privacyIcon.setOnClickListener(enabled ? v -> {
            PersistentConfig.instance.setPrivacyMode(!privacyMode());
            setupPrivacyMode(true, v);
            onPrivacyModeChanged();
        } : null);
    }

    /** Switches privacy mode (the navigation menu's toggle) and shows the values again. */
    public void togglePrivacyMode() {
        PersistentConfig.instance.setPrivacyMode(!privacyMode());
        setupPrivacyMode();
        onPrivacyModeChanged();
    }

    /** The session has bulletins to show (the navigation menu's help links list them). */
    public boolean hasBulletins() {
        cylerel.shared.app.AsyncHost host = null;
        try {
            host = app.broker.AppServices.getSessionFacade().getAsyncHost();
        } catch (RuntimeException e) {
            return false;
        }
        return host != null && host.getNotificationCenter() != null && host.getNotificationCenter().getBulletins().hasBulletins();
    }

    /** Privacy mode was switched: the screen and its navigation menu show their values again. */
    public void onPrivacyModeChanged() {
        View content = contentView();
        if (content != null) {
            content.invalidate();
        }
        if (navigationDrawer() != null && navigationDrawer().adapter() != null) {
            navigationDrawer().adapter().notifyPrivacyChanged();
        }
    }

    // ---- read-only / read-write switch

    @Override
    public Activity getActivity() {
        return this;
    }

    /** The data the screen shows has arrived: the menu items that depend on it are rebuilt. */
    public void notifyOnData() {
        invalidateOptionsMenu();
    }

    @Override
    public RoRwSwitchLogic roRwSwitchLogic() {
        if (m_roRwSwitchLogic == null) {
            m_roRwSwitchLogic = createRoRwSwitchLogic();
        }
        return m_roRwSwitchLogic;
    }

    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this);
    }

    /** False stops the screen from being created (it finishes at once). */
    public boolean allowedToCreate(boolean restored) {
        return true;
    }

    /** Title bar layout put above the content; NO_TITLE for none. */
    public int customTitleLayoutId() {
        return R.layout.window_title_default;
    }

    /** Theme to apply before the content is created; 0 keeps the manifest's. */
    public int getThemeId() {
        return 0;
    }

    public boolean supportsTheming() {
        return true;
    }

    public boolean supportsTooltips() {
        return true;
    }

    public boolean supportsWideScreen() {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }

    public boolean allowShowNavMenu() {
        return true;
    }

    public boolean allowFeatureIntro() {
        return true;
    }

    /** The screen takes part in the startup link handling (see processNotLoggedInStartupMode). */
    public boolean isHandleStartupMode() {
        return true;
    }

    /** A startup link the screen should act on while nobody is logged in. */
    @Override
    public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode mode) {
        mode.proceedInMode(this);
    }

    /** The product shown is the impact one (themes and menus differ). */
    public boolean isImpactState() {
        return false;
    }

    /** The screen's page configuration menu, when it has one. */
    public PageConfigProvider pageConfigProvider() {
        return this instanceof PageConfigProvider ? (PageConfigProvider) this : null;
    }

    public void dismissPageConfigurationDialog() {
        removeDialog(PAGE_CONFIG_DIALOG_ID);
    }

    @Override
    public void onPageConfigMenuClick(View view) {
        if (pageConfigProvider() != null) {
            showDialog(PAGE_CONFIG_DIALOG_ID);
        }
    }

    public String screenNameForFeedback() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean showFeedbackButton() {
        return allowFeedback();
    }

    @Override
    public void setupFeedbackListeners() {
        View icon = findViewById(R.id.impact_feedback_icon);
        if (icon != null) {
            icon.setOnClickListener(v -> startFeedback());
        }
    }

    /** Opens the feedback screen for this screen. */
    public void startFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, screenNameForFeedback());
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    // ---- content and title bar

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null, false));
    }

    @Override
    public void setContentView(View view) {
        m_contentView = view;
        m_toolbar = null;
        if (allowOnLayoutChanged()) {
            view.addOnLayoutChangeListener(this::onLayoutChanged);
        }
        View wrapped = wrapContentPanelIfNeeded(view);
        View screen = wrapped;
        int titleId = customTitleLayoutId();
        if (titleId != NO_TITLE && titleId != 0 && !m_noTitle) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater.from(this).inflate(titleId, root, true);
            root.addView(wrapped, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            screen = root;
        }
        m_navigationMenu = null;
        if (allowShowNavMenu() && openInRoot() && !(view instanceof DrawerLayout)) {
            // A navigation root gets the navigation drawer around its screen.
            DrawerLayout drawer = new DrawerLayout(this);
            drawer.addView(screen, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            FrameLayout panel = new FrameLayout(this);
            panel.setId(R.id.nav_menu_panel);
            panel.setBackgroundColor(BaseUIUtil.getThemeColor(this, android.R.attr.colorBackground));
            DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(
                    (int) (getResources().getDisplayMetrics().density * NAV_MENU_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.START;
            drawer.addView(panel, lp);
            screen = drawer;
            super.setContentView(screen);
            m_navigationMenu = createNavigationMenu(drawer);
        } else {
            super.setContentView(screen);
        }
        // the title bar's arrow goes back (a navigation root: toggles the menu); a screen may set its own after
        TwsToolbar toolbar = findToolbar(screen);
        if (toolbar != null) {
            toolbar.getNavigationView().setOnClickListener(this::onNavMenuClick);
        }
    }

    /** The screen's navigation menu; a screen may build its own kind. */
    public NavigationMenu createNavigationMenu(View drawerRoot) {
        return new NavigationMenu(drawerRoot, this);
    }

    /** The navigation menu, or null for a screen that has none. */
    public NavigationMenu navigationDrawer() {
        return m_navigationMenu;
    }

    /** The screen's own content (without the title bar). */
    public View contentView() {
        return m_contentView != null ? m_contentView : findViewById(android.R.id.content);
    }

    public View findViewByIdFromContentRoot(int id) {
        View content = contentView();
        return content != null ? content.findViewById(id) : null;
    }

    /** The screen's title shows in its title bar. */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getTwsToolbar() != null) {
            getTwsToolbar().setTitleText(title);
        }
    }

    /** The toolbar of the title bar, or null for a screen without one. */
    public TwsToolbar getTwsToolbar() {
        if (m_toolbar == null) {
            m_toolbar = findToolbar(getWindow().getDecorView());
        }
        return m_toolbar;
    }

    /** Every toolbar of the screen (a screen may show more than one title bar). */
    public List<TwsToolbar> getTwsToolbars() {
        List<TwsToolbar> result = new ArrayList<>();
        collectToolbars(getWindow().getDecorView(), result);
        return result;
    }

    public static void collectToolbars(View view, List<TwsToolbar> into) {
        if (view instanceof TwsToolbar) {
            into.add((TwsToolbar) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectToolbars(group.getChildAt(i), into);
            }
        }
    }

    public static TwsToolbar findToolbar(View view) {
        if (view instanceof TwsToolbar) {
            return (TwsToolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TwsToolbar found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The title bar icons (page configuration, feedback) follow the screen's state. */
    public static void updateIconsVisibility(Activity activity) {
        if (activity instanceof BaseActivity) {
            BaseActivity<?> a = (BaseActivity<?>) activity;
            a.m_baseLogic.updatePageConfigMenu();
            View feedback = a.findViewById(R.id.impact_feedback_icon);
            if (feedback != null) {
                BaseUIUtil.setVisible(feedback, a.showFeedbackButton());
            }
        }
    }

    /** The navigation button of the title bar follows the screen's state (e.g. new FYIs). */
    public static void updateToolbarNavigationView(Activity activity) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity<?>) activity).refreshToolbar();
        }
    }

    /** Where snackbars are shown. */
    @Override
    public ViewGroup snackBarView() {
        View coordinator = findViewById(R.id.coordinator_layout);
        if (coordinator instanceof CoordinatorLayout) {
            return (ViewGroup) coordinator;
        }
        View content = findViewById(android.R.id.content);
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }

    public void setFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Requests a screen without the window title (nor the title bar setContentView puts above it); call before the content is set. */
    public void setFeatureFullscreen() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        m_noTitle = true;
        setFullscreen();
    }

    public void setWindowBackground(int drawableId) {
        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, drawableId));
    }

    /** Colours the status bar; lightIcons asks for dark icons on a light bar. */
    public void tintStatusBar(int color, boolean lightStatusBar) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /** Starts the screen anew (its subscription stays). */
    public void restartActivity() {
        Intent intent = getIntent();
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /** Registers a receiver the same way on every Android version; unregistered on destroy. */
    public void registerReceiverApiIndependently(BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        m_receivers.add(receiver);
    }

    /** Shows the tooltip at the anchor (screens without tooltips show none); one at a time. */
    public void showTooltip(Tooltip tooltip, View anchor) {
        if (!supportsTooltips() || isFinishing() || tooltip == null) {
            return;
        }
        if (m_tooltip != null && m_tooltip != tooltip && m_tooltip.isShowing()) {
            m_tooltip.dismiss();
        }
        m_tooltip = tooltip;
        tooltip.show(anchor);
    }

    // ---- async toasts and wizards

    @Override
    public boolean isCollapsing() {
        return isFinishing();
    }

    @Override
    public void showAsyncToastSnackbar(AsyncToast data) {
        ViewGroup parent = snackBarView();
        if (parent == null) {
            Log.w("aTws", "BaseActivity.showAsyncToastSnackbar: no view to show " + data);
            return;
        }
        // pending portal tasks -> their sheet; ACCOUNT_APPROVED -> its dialog; else the action snackbar
        AsyncToastPresenter.showPendingPortalTask(this, data);
    }

    @Override
    public void showAsyncWizard(AsyncWizard data) {
        openLink(data.url());
    }

    public void openLink(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    // ---- the lifecycle

    /** Runs a subclass callback; an exception is logged and reported, not rethrown. */
    public final void guarded(String name, Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            onGuardedError(name, e);
        }
    }

    public void onGuardedError(String name, Throwable e) {
        Log.e("aTws", getClass().getSimpleName() + "." + name + " failed: " + e, e);
        Analytics.logEvent(Analytics.Event.EXCEPTION, e, getClass().getSimpleName() + "." + name + ": " + e);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        m_savedState = savedInstanceState;
        guarded("preOnCreateGuarded", () -> preOnCreateGuarded(savedInstanceState));
        int themeId = supportsTheming() ? getThemeId() : 0;
        if (themeId != 0) {
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        if (!allowedToCreate(savedInstanceState != null)) {
            finish();
            guarded("finishedOnIncorrectStartup", this::finishedOnIncorrectStartup);
            return;
        }
        Intent launch = getIntent();
        if (savedInstanceState == null && launch != null && launch.getData() != null && launch.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            // The app was opened with a link (a push message or another app): its startup mode.
            AppStartupParamsMgr.processIntent(launch);
        }
        guarded("setupBackPressed", this::setupBackPressed);
        guarded("onCreateGuarded", () -> onCreateGuarded(savedInstanceState));
        // after onCreateGuarded: a screen may make its subscription there (BaseAdImageActivity)
        BaseSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.attachActivity(this);
        }
        m_states.onCreated();
        if (savedInstanceState == null && isHandleStartupMode()) {
            m_baseLogic.continueStartup(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_states.onStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a pending collapse (ActivityCollapser, e.g. a navigation menu target) goes on through each screen coming back
        if (ActivityCollapser.getInstance().hasPendingCollapse() && ActivityCollapser.getInstance().tryCollapse(this)) {
            finish();
            return;
        }
        m_states.onResumed();
        BaseTwsPlatform platform = BaseTwsPlatform.getInstance();
        if (platform != null) {
            platform.onResume();
        }
        BaseSubscription subscription = getSubscription();
        if (subscription != null) {
            if (!subscribeOnResumeEvent()) {
                subscription.ignoreSubscribeRequest();
            }
            subscription.resumeActivity(this);
        }
        guarded("onResumeGuarded", this::onResumeGuarded);
        // A screen that finds its subscription in onResumeGuarded (the start screen) binds it now.
        BaseSubscription located = getSubscription();
        if (located != null && located != subscription) {
            located.resumeActivity(this);
        }
        m_baseLogic.updatePageConfigMenu();
        if (showFeedbackButton()) {
            setupFeedbackListeners();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        guarded("onPostResumeGuarded", this::onPostResumeGuarded);
    }

    @Override
    protected void onPause() {
        guarded("onPauseGuarded", this::onPauseGuarded);
        if (m_tooltip != null && m_tooltip.isShowing()) {
            m_tooltip.dismiss();
        }
        BaseSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.pauseActivity(this);
        }
        m_states.onPaused();
        BaseTwsPlatform platform = BaseTwsPlatform.getInstance();
        if (platform != null) {
            platform.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        m_states.onStopped();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        m_states.onSaveInstance();
        guarded("onSaveInstanceStateGuarded", () -> onSaveInstanceStateGuarded(outState));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        guarded("onRestoreInstanceStateGuarded", () -> onRestoreInstanceStateGuarded(savedInstanceState));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        guarded("onNewIntentGuarded", () -> onNewIntentGuarded(intent));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        guarded("onConfigurationChangeGuarded", () -> onConfigurationChangeGuarded(newConfig));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        guarded("onActivityResultGuarded", () -> onActivityResultGuarded(requestCode, resultCode, data));
    }

    @Override
    protected void onDestroy() {
        guarded("onDestroyGuarded", this::onDestroyGuarded);
        for (BroadcastReceiver receiver : m_receivers) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.w("aTws", "receiver was not registered: " + receiver);
            }
        }
        m_receivers.clear();
        if (m_navigationMenu != null) {
            m_navigationMenu.release();
        }
        if (m_roRwSwitchLogic != null) {
            m_roRwSwitchLogic.release();
            m_roRwSwitchLogic = null;
        }
        BaseSubscription subscription = getSubscription();
        boolean finishing = isFinishing();
        if (subscription != null) {
            subscription.detachActivity(this, finishing && subscription.getSurvivalLevel() != BaseSubscription.SurvivalLevel.KEEP_FOREVER);
            if (finishing && subscription.getSurvivalLevel() != BaseSubscription.SurvivalLevel.KEEP_FOREVER
                    && subscription != BaseSubscription.EMPTY) {
                AccountSubscriptionKeys.release(subscription);
            }
        }
        m_states.onDestroyed();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean storage = false;
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].endsWith("_EXTERNAL_STORAGE")) {
                storage = true;
                granted &= i < grantResults.length && grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
        }
        if (storage) {
            boolean hasPermissions = granted;
            guarded("onStoragePermissionsChanged", () -> onStoragePermissionsChanged(hasPermissions));
        }
    }

    /** Any touch or key counts as user activity for the auto logout. */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AutoLogoutMgr.resetTimer();
    }

    @Override
    public void finish() {
        m_states.onFinished();
        super.finish();
    }

    /** The fragments of the screen that can answer for it (dialogs, results). */
    public List<ActivityFeatures> featureFragments() {
        List<ActivityFeatures> result = new ArrayList<>();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ActivityFeatures) {
                result.add((ActivityFeatures) f);
            }
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        for (ActivityFeatures f : featureFragments()) {
            Dialog d = f.onCreateDialog(id, args, this);
            if (d != null) {
                return d;
            }
        }
        // 3: log out (the navigation menu's Log out, NavMenuHandler's LOGOUT while not connected); 98: leave the app
        // (the back key on a navigation root).
        if (id == 3) {
            return new android.app.AlertDialog.Builder(this)
                    .setMessage(R.string.NAV_MENU_LOGOUT_CONFIRM)
                    .setPositiveButton(R.string.OK, (d, which) -> cylerel.shared.app.LogoutHelper.logout(control.LogoutReason.USER))
                    .setNegativeButton(R.string.CANCEL, null)
                    .create();
        }
        if (id == 98) {
            return screen.ActivityUtils.createExitDialog(this);
        }
        // The screen's own page configuration dialog (shown by screens that manage it themselves, e.g. About).
        if (id == PageConfigProvider.PAGE_CONFIG_DIALOG_ID && pageConfigProvider() != null) {
            return new cylerel.shared.activity.configmenu.PageConfigDialog(this, pageConfigProvider());
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        for (ActivityFeatures f : featureFragments()) {
            if (f.onPrepareDialog(id, dialog, args)) {
                return;
            }
        }
    }

    /** A result carried through a collapse (ActivityCollapser) reaches the activity as an activity result. */
    public void passActivityResult(ActivityCollapser.CollapseResult result) {
        onActivityResult(result.getRequestCode(), result.getResultCode(), result.getData());
    }
}
