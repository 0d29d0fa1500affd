/*
 * Base fragment for the notification screen, built as a ViewPager2 of notification modes with a
 * pager adapter created by the subclass. On view creation it first checks login, and leaves the
 * page or finishes the activity if access is refused. It then selects the page named in the
 * arguments, re-links restored child fragments and adds configure icons to the toolbar. The
 * selected page's mode is written back into the arguments, so a rebuilt view reopens on it. FYI
 * updates and subscription lookups go to the child FyiScreen registered through initFragments;
 * this fragment itself returns NO_SUBSCRIPTION.
 */
package cylerel.activity.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import app.broker.AppServices;
import app.nav.PageSwitcher;

import control.Control;

import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.BaseFragment;
import cylerel.activity.base.ToolbarAccessor;
import cylerel.activity.main.RootContainerActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.ViewHelper;
import cylerel.shared.fyi.BaseFyiListLogic;
import cylerel.shared.fyi.FyiFragmentProvider;
import cylerel.shared.fyi.FyiScreen;
import cylerel.shared.fyi.NotificationMode;
import cylerel.shared.fyi.NotificationPagerAdapter;

import strings.ResourceStrings;

import java.util.List;

public abstract class BaseNotificationFragment extends BaseFragment implements FyiFragmentProvider, RootContainerActivity.IncorrectStartupHandler {
    /**
     * Set by initFragments. While it is null, FYI updates are dropped and subscription() falls
     * back to the base class.
     */
    protected FyiScreen m_fyiProvider;
    protected NotificationPagerAdapter m_adapter;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    public void finishedOnIncorrectStartup() {
        finishedOnIncorrectStartup(getActivity());
    }

    /**
     * Static so the activity can call it when no fragment exists. Only intents marked as coming
     * from a system notification are re-routed to the launcher with the same data; other intents
     * are left alone.
     */
    public static void finishedOnIncorrectStartup(FragmentActivity activity) {
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (BaseFyiListLogic.isFromSystemNotify(intent.getExtras())) {
                ViewHelper.startLauncherWithFyi(true, intent.getData());
                Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + intent.getExtras());
            }
        }
    }

    public abstract List<View> addConfigurationIcon(ToolbarAccessor toolbarAccessor);

    public NotificationPagerAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    /**
     * Saved-state key, read here and in BaseFyiFragment, to skip the launch intent's FYI data once
     * the state has been restored.
     */
    public static final String CLEAR_INPUT_INTENT = "clear_input_intent";

    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        // The FYI log id from the intent is applied only on first creation, never after a state
        // restore.
        boolean ignoreNew = savedInstanceState != null && savedInstanceState.getBoolean(CLEAR_INPUT_INTENT, false);

        final FragmentActivity activity = getActivity();
        if (!ignoreNew && activity != null) {
            // The log id is stored on the Control singleton, not in this fragment; with no
            // activity attached nothing is stored.
            Control.getInstance().setFyiLogId(BaseFyiListLogic.getLogIdFromIntent(activity));
        }
    }

    /**
     * Returns true when access must end, meaning forceRelogin() is null and an activity is
     * attached. A PageSwitcher host is switched to the router's FYI page, and any other activity
     * is finished. With no activity it returns false, so setup continues.
     */
    private boolean finishForInvalidState() {
        Activity act = getActivity();
        if (Control.getInstance().forceRelogin() == null && act != null) {
            Toast.makeText(act, ResourceStrings.getString(R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS), Toast.LENGTH_LONG).show();
            if (act instanceof PageSwitcher) {
                ((PageSwitcher) act).switchPage(AppServices.getRouter().getFyiPage(), null);
            }
            else {
                act.finish();
            }

            return true;
        }

        return false;
    }

    public abstract void onConfigureClicked();

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object...args) {
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // A refusal stops all setup, so no adapter is created; onPageSelectedInt allows for a null
        // adapter.
        if (finishForInvalidState()) return;

            ViewPager2 viewPager = view.findViewById(R.id.viewpager);

            m_adapter = createPagerAdapter();

            viewPager.setAdapter(m_adapter);
            // The tab mediator is set up after the adapter is attached; the default implementation
            // does nothing, leaving it to subclasses.
            setupTabLayoutMediator(viewPager);

            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    onPageSelectedInt(position);
                }
            });

            // trying to restore position
            BaseBundle arguments = getArguments();
            // If no mode is resolved from the arguments, FYI is selected below.
            NotificationMode mode = NotificationMode.getByCodeName(arguments != null ? arguments.getString("cylerel.fyi.notification_mode") : null);

            // indexOf gives -1 when the adapter has no page for the mode. The pager then keeps its
            // current page and the failure is logged.
            int index = m_adapter.indexOf(mode != null ? mode : NotificationMode.FYI);
            if (index != -1) {
                // Passing false skips the scroll animation, so the restored page shows directly.
                viewPager.setCurrentItem(index, false);
            } else {
                logger().err(String.format("NotificationFragment: Failed to select %s", mode));
            }

            // trying to restore existed fragments
            if (savedInstanceState != null) {
                List<Fragment> fragments = getChildFragmentManager().getFragments();
                if (Control.isDebugMode()) {
                    logger().debug(" fragments: " + fragments);
                }
                // Each restored child goes through initFragments. The last FyiScreen found becomes
                // the provider, and any other child is logged as unknown.
                for (Fragment fragment : fragments) {
                    initFragments(fragment);
                }
            }
            addConfigureToToolbar();
    }

    private void addConfigureToToolbar() {
        // Icons are added only when a toolbar accessor exists. Each returned view reacts to clicks
        // only while this fragment is visible, so a hidden page does not open the configuration.
        if (accessor() != null) {
            List<View> views = addConfigurationIcon(accessor());
            for (View view : views) {
                view.setOnClickListener(val -> {
                    if (isVisible()) {
                        onConfigureClicked();
                    }
                });
            }
        }
    }

    @Override
    public abstract ActivityFeatures fyiFragment();

    public abstract NotificationPagerAdapter createPagerAdapter();

    public void initFragments(Fragment fragment) {
        if (fragment instanceof FyiScreen) {
            m_fyiProvider = (FyiScreen) fragment;
        }
        else {
            logger().err("NotificationFragment: unknown fragment type" + fragment);
        }
    }

    /**
     * The mode's code name is stored in the arguments, and onViewCreatedGuarded reads it to
     * reselect the page when the view is rebuilt. A null mode stores null, which falls back to
     * FYI.
     */
    public void onPageSelectedInt(int position) {
        Bundle arguments = getArguments();
        if (arguments != null && m_adapter != null) {
            NotificationMode mode = m_adapter.getModeAt(position);
            arguments.putString("cylerel.fyi.notification_mode", mode != null ? mode.codeName() : null);
        }
    }

    @Override
    public String getTitle() {
        return ResourceStrings.getString(R.string.NOTIFICATIONS);
    }

    public void setupTabLayoutMediator(ViewPager2 viewPager) {

    }

    @Override
    public String loggerName() {
        return "BaseNotificationFragment";
    }

    public void fyiUpdateArrived(Bundle extras) {
        if (m_fyiProvider != null)
            m_fyiProvider.updateArrived(extras);
    }

    /**
     * Prefers the child FyiScreen's subscription, because createSubscription here yields
     * NO_SUBSCRIPTION.
     */
    public BaseSubscription subscription() {
        return m_fyiProvider != null ? m_fyiProvider.getSubscription() : super.getSubscription();
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return false;
    }
}
