/*
 * Hosts the order entry screen: it creates the order edit fragment from the launching intent's
 * extras, exposes that fragment's subscription, and routes back presses, new intents and order
 * size changes to the fragment. After a restore it reattaches the fragment's subscription so its
 * callbacks point at the recreated fragment. It turns off the nav menu, full search, child
 * navigation and the trade launchpad on this screen. It applies a sell theme overlay when the
 * intent marks the order as a sell.
 */
package cylerel.impact.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import control.ControlFlags;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.navmenu.NavMenuHandler;
import cylerel.activity.orders.BaseOrderEditActivity;
import cylerel.app.R;
import cylerel.shared.activity.orders.OrderSizeHost;
import cylerel.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import cylerel.shared.util.DarkThemeChecker;

import java.util.Collections;
import java.util.List;

import app.feedback2.FeedbackHelper;

public class ImpactOrderEditActivity extends BaseOrderEditActivity<ImpactOrderEditSubscription, ImpactOrderEditFragment> implements OrderSizeHost {
    
    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        setFeatureFullscreen();
        super.onCreateGuarded(savedInstanceState);
        // On recreation the subscription's callbacks are rebuilt around the current fragment; the
        // fragment is checked first because getSubscription dereferences it without a null check.
        if (savedInstanceState != null) {
            ImpactOrderEditFragment fragment = fragment();
            ImpactOrderEditSubscription subscription = (fragment != null) ? getSubscription() : null;
            if ((subscription != null) && (fragment != null)) {
                // Re-attach the restored subscription to the recreated fragment
                subscription.attachFragment(fragment);
            }
        }
        
        // Keeps the soft keyboard hidden on entry and resizes the window when it does open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public ImpactOrderEditFragment createFragment() {
        ImpactOrderEditFragment result = new ImpactOrderEditFragment();
        // The fragment receives the intent extras as its arguments, so it starts from the same
        // launch parameters as the activity.
        result.setArguments(getIntent().getExtras());
        return result;
    }
    
    @Override
    public ImpactOrderEditSubscription getSubscription() {
        // Calls fragment() with no null check, so this needs the fragment to exist;
        // onCreateGuarded checks that before calling it.
        return fragment().getSubscription();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_order_entry_title_source;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }

    @Override
    public void childNavigation(boolean forward) {
        // this is not supported here
    }

    @Override
    public String screenNameForFeedback() {
        return "Order Entry";
    }

    @Override
    public FeedbackHelper createFeedbackLogic() {
        return new FeedbackHelper(this) {
            @Override
            public List<View> getFeedbackViews2() {
                // The icon may not be present, in which case an empty list is returned.
                View feedbackView = ImpactOrderEditActivity.this.findViewById(R.id.impact_feedback_icon);
                // the icon may be missing from the layout
                return (feedbackView != null) ? Collections.singletonList(feedbackView) : Collections.emptyList();
            }
        };
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public void invokeFullSearch(String pattern) {
        // full search isn't allowed on order entry
    }

    @Override
    public int listId() {
        return -1;
    }

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The fragment is asked first; only when it reports the press as unhandled does the
        // default back behaviour run.
        if (!fragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For a back key the nav menu did not handle, an open editor bottom sheet is dismissed
        // first, and if none was dismissed the fragment navigates away. True is returned in both
        // cases, so the base class never sees this back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && !NavMenuHandler.handleBackPress(keyCode, this, navigationDrawer())) {
            boolean wasDismissed = Oe2EditorBottomSheetDialog.dismissEditor(this);
            if (!wasDismissed) {
                fragment().navigateAway();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        super.onNewIntentGuarded(intent);
        ImpactOrderEditFragment impactOrderEditFragment = fragment();
        // A new intent replaces the fragment's arguments with its extras; nothing happens if there
        // is no fragment yet.
        if (impactOrderEditFragment != null) {
            Bundle extras = intent.getExtras();
            impactOrderEditFragment.setArguments(extras);
        }
    }

    @Override
    public void setOrderSize(double quantity) {
        // Forwarded to the fragment, and ignored when there is none.
        ImpactOrderEditFragment impactOrderEditFragment = fragment();
        if (impactOrderEditFragment != null) {
            impactOrderEditFragment.setOrderSize(quantity);
        }
    }

    @Override
    public void setTheme(int styleId) {
        super.setTheme(styleId);
        // sell orders get the sell overlay theme
        if (ControlFlags.impactEnabled() && !ControlFlags.sellOverlaySuppressed()) {
            // The side comes from the intent with 'B' as default, so only an explicit 'S' gets the
            // overlay. The dark or light variant follows the current theme, and applying it with
            // force lets it override attributes already set by the base theme.
            final char side = getIntent().getCharExtra("cylerel.act.contractdetails.orderSide", 'B');
            if (side == 'S') {
                int resId = DarkThemeChecker.isDark(this) ? R.style.ThemeOverlay_Impact_SellThemeOverlay_Dark : R.style.ThemeOverlay_Impact_SellThemeOverlay_Light;
                getTheme().applyStyle(resId, true);
            }
        }
    }

   }
