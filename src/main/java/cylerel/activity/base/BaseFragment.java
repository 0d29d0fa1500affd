package cylerel.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;

import app.login.AccountSubscriptionKeys;

import cylerel.shared.activity.base.ActivityContextProvider;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.RoRwSwitchLogic;
import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.app.Analytics;
import cylerel.shared.ui.tooltip.Tooltip;

import util.LogSink;
import utils.TaggedLogger;

/**
 * Base of the app's fragments. Like BaseActivity it keeps the fragment's subscription (created by
 * createSubscription under the key of createSubscriptionKey, found again when the fragment is
 * recreated), binds it while the fragment lives, subscribes it while the fragment is resumed and
 * releases it when the fragment is removed for good. The subclass callbacks (onCreateGuarded,
 * onCreateViewGuarded, ...) run guarded: an exception is logged and reported, not thrown.
 */
public abstract class BaseFragment<T extends BaseSubscription> extends Fragment implements ActivityFeatures, ActivityContextProvider {

    public static final String SUBSCRIPTION_KEY = "cylerel.fragment.subscription_key";

    public final ActivityState m_stateMask = new ActivityState(null);
    public T m_subscription;
    public View m_rootView;
    public LogSink m_logger;
    public Activity m_creatorActivity;
    public ToolbarAccessor m_toolbarAccessor;
    public FragmentLifecycleLogic m_logic;

    // ---- the subscription

    /** Creates the fragment's subscription; it is kept under key. */
    public abstract T createSubscription(BaseSubscription.SubscriptionKey key, Object... params);

    /** Parameters handed to createSubscription. */
    public Object[] subscriptionParams() {
        return new Object[0];
    }

    /**
     * The key of the fragment's subscription: the fragment class, scoped under the hosting
     * screen's key and the container the fragment sits in.
     */
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        FragmentActivity activity = getActivity();
        BaseSubscription.SubscriptionKey parent = activity instanceof AsyncActivityHost
                ? ((AsyncActivityHost) activity).createSubscriptionKey() : null;
        return createSubscriptionKeyImpl(getClass().getName(), parent, getId());
    }

    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String tag, BaseSubscription.SubscriptionKey parentKey, int index) {
        return new BaseSubscription.SubscriptionKey(tag, parentKey, index);
    }

    @SuppressWarnings("unchecked")
    public T locateSubscription() {
        return (T) AccountSubscriptionKeys.find(createSubscriptionKey());
    }

    /** The kept subscription, else a new one (registered under its key). */
    public T getOrCreateSubscription() {
        if (m_subscription == null) {
            T found = locateSubscription();
            if (found == null) {
                found = createSubscription(createSubscriptionKey(), subscriptionParams());
                if (found != null && found != BaseSubscription.EMPTY) {
                    AccountSubscriptionKeys.register(found);
                }
            }
            m_subscription = found;
        }
        return m_subscription;
    }

    public T getOrCreateSubscription(Bundle savedInstanceState) {
        return getOrCreateSubscription();
    }

    @Override
    public T getSubscription() {
        if (m_subscription == null && getActivity() != null) {
            return getOrCreateSubscription();
        }
        return m_subscription;
    }

    public void setSubscription(T subscription) {
        m_subscription = subscription;
    }

    /** The logic that drives the subscription through the fragment's lifecycle. */
    public FragmentLifecycleLogic createFragmentLogic() {
        return new FragmentLifecycleLogic(this);
    }

    public FragmentLifecycleLogic lifecycleLogic() {
        if (m_logic == null) {
            m_logic = createFragmentLogic();
        }
        return m_logic;
    }

    // ---- what the fragment is in

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public Activity getActivityIfSafe() {
        FragmentActivity a = getActivity();
        return a != null && !a.isFinishing() && isAdded() ? a : null;
    }

    @SuppressWarnings("rawtypes")
    public BaseActivity getBaseActivity() {
        FragmentActivity a = getActivity();
        return a instanceof BaseActivity ? (BaseActivity) a : null;
    }

    /** The activity that created this fragment (for fragments that need it, see CreatorActivityAware). */
    public Activity creatorActivity() {
        return m_creatorActivity != null ? m_creatorActivity : getActivity();
    }

    public void creatorActivity(Activity activity) {
        m_creatorActivity = activity;
    }

    public ActivityState states() {
        return m_stateMask;
    }

    public RoRwSwitchLogic m_roRwSwitchLogic;

    /** The read-only/read-write switch of the fragment (made on first use, released on destroy). */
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

    /** Shows the "Simulated" watermark (watermark_text) of the fragment's view while the session is simulated. */
    public void setWatermark() {
        View watermark = findViewById(cylerel.app.R.id.watermark_text);
        if (watermark instanceof android.widget.TextView) {
            cylerel.shared.util.BaseUIUtil.setupSimulatedTradingWatermark((android.widget.TextView) watermark);
        }
    }

    public View rootView() {
        return m_rootView != null ? m_rootView : getView();
    }

    @Override
    public View findViewById(int viewId) {
        View root = rootView();
        return root != null ? root.findViewById(viewId) : null;
    }

    /** Access to the screen's title bar, or null when the screen has none. */
    public ToolbarAccessor twsToolbarAccessor() {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return null;
        }
        if (m_toolbarAccessor == null || m_toolbarAccessor.toolbar != activity.getTwsToolbar()) {
            m_toolbarAccessor = activity.getTwsToolbar() != null ? new ToolbarAccessor(activity.getTwsToolbar()) : null;
        }
        return m_toolbarAccessor;
    }

    public ToolbarAccessor accessor() {
        return twsToolbarAccessor();
    }

    /** The fragment's title shown in the title bar. */
    public String getTitle() {
        return null;
    }

    /** A custom title view for the title bar; null keeps the toolbar's own. */
    public View getTitleView() {
        return null;
    }

    public void setTwsToolbarTitle(CharSequence title) {
        ToolbarAccessor a = twsToolbarAccessor();
        if (a != null) {
            a.setTitle(title);
        }
    }

    public String loggerName() {
        return getClass().getSimpleName();
    }

    public LogSink logger() {
        if (m_logger == null) {
            m_logger = new TaggedLogger(loggerName());
        }
        return m_logger;
    }

    public void runOnUiThread(Runnable r) {
        FragmentActivity a = getActivity();
        if (a != null) {
            a.runOnUiThread(r);
        }
    }

    /** Shows the tooltip at the anchor through the hosting screen. */
    public void showTooltip(Tooltip tooltip, View anchor) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.showTooltip(tooltip, anchor);
        } else if (tooltip != null && isAdded()) {
            tooltip.show(anchor);
        }
    }

    public void showDialog(int id) {
        showDialog(id, null);
    }

    public void showDialog(int id, Bundle args) {
        FragmentActivity a = getActivity();
        if (a != null && !a.isFinishing()) {
            a.showDialog(id, args);
        }
    }

    @Override
    public void storagePermissionsChanged(boolean granted) { }

    /** The screen's privacy toggle (mask account values) is offered while this fragment shows. */
    public boolean isPrivacyModeToggleEnabled() {
        return false;
    }

    @Override
    public boolean onPrepareDialog(int dlgId, Dialog dialog, Bundle args) {
        return false;
    }

    // ---- hooks the fragments override

    public void onAttachGuarded(Context context) { }

    public void preOnCreateGuarded(Bundle savedInstanceState) { }

    public void onCreateGuarded(Bundle savedInstanceState) { }

    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Common setup of a created root view (called by fragments building their own view). */
    public void onBaseCreateViewGuarded(View root, Bundle savedInstanceState) {
        m_rootView = root;
    }

    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException { }

    public void onViewStateRestoredGuarded(Bundle savedInstanceState) { }

    public void onResumeGuarded() { }

    public void onPostResumeGuarded() { }

    public void onPauseGuarded() { }

    public void onSaveInstanceGuarded(Bundle outState) { }

    /** Saves what every fragment keeps: the key of its subscription. */
    public void onBaseSaveInstanceGuarded(Bundle outState) {
        BaseSubscription s = m_subscription;
        if (s != null) {
            outState.putString(SUBSCRIPTION_KEY, s.getSubscriptionKey().asString());
        }
    }

    public void onDestroyViewGuarded() { }

    public void onDestroyGuarded() { }

    // ---- the lifecycle

    public void onGuardedError(String name, Throwable e) {
        Log.e("aTws", getClass().getSimpleName() + "." + name + " failed: " + e, e);
        Analytics.logEvent(Analytics.Event.EXCEPTION, e, getClass().getSimpleName() + "." + name + ": " + e);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onAttachGuarded(context);
        } catch (RuntimeException e) {
            onGuardedError("onAttachGuarded", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            preOnCreateGuarded(savedInstanceState);
        } catch (RuntimeException e) {
            onGuardedError("preOnCreateGuarded", e);
        }
        super.onCreate(savedInstanceState);
        // the fragment reads its arguments first (onCreateGuarded): its subscription is made from them
        try {
            onCreateGuarded(savedInstanceState);
        } catch (RuntimeException e) {
            onGuardedError("onCreateGuarded", e);
        }
        BaseSubscription s = getOrCreateSubscription(savedInstanceState);
        if (s != null) {
            s.attachFragment(this);
        }
        m_stateMask.onCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = onCreateViewGuarded(inflater, container, savedInstanceState);
        } catch (RuntimeException e) {
            onGuardedError("onCreateViewGuarded", e);
        }
        if (view != null) {
            m_rootView = view;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            onViewCreatedGuarded(view, savedInstanceState);
        } catch (JSONException | RuntimeException e) {
            onGuardedError("onViewCreatedGuarded", e);
        }
        // the subscription hears of its fragment once the fragment's views exist (OrderEntryBase shows its record in them)
        BaseSubscription s = getSubscription();
        if (s != null) {
            s.onFragmentAttached(this);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        try {
            onViewStateRestoredGuarded(savedInstanceState);
        } catch (RuntimeException e) {
            onGuardedError("onViewStateRestoredGuarded", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        m_stateMask.onResumed();
        if (getSubscription() != null) {
            lifecycleLogic().onResume();
        }
        try {
            onResumeGuarded();
            onPostResumeGuarded();
        } catch (RuntimeException e) {
            onGuardedError("onResumeGuarded", e);
        }
        // fragments resume after their screen: its page menu icon follows what the page has now (a watchlist's pages)
        BaseActivity.updateIconsVisibility(getActivity());
    }

    @Override
    public void onPause() {
        try {
            onPauseGuarded();
        } catch (RuntimeException e) {
            onGuardedError("onPauseGuarded", e);
        }
        if (m_subscription != null) {
            lifecycleLogic().onPause();
        }
        m_stateMask.onPaused();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        m_stateMask.onSaveInstance();
        lifecycleLogic().onSaveInstanceState();
        try {
            onSaveInstanceGuarded(outState);
        } catch (RuntimeException e) {
            onGuardedError("onSaveInstanceGuarded", e);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            onActivityResultGuarded(requestCode, resultCode, data);
        } catch (RuntimeException e) {
            onGuardedError("onActivityResultGuarded", e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            onDestroyViewGuarded();
        } catch (RuntimeException e) {
            onGuardedError("onDestroyViewGuarded", e);
        }
        m_rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        try {
            onDestroyGuarded();
        } catch (RuntimeException e) {
            onGuardedError("onDestroyGuarded", e);
        }
        if (m_subscription != null) {
            lifecycleLogic().onDestroy();
        }
        m_stateMask.onDestroyed();
        if (m_roRwSwitchLogic != null) {
            m_roRwSwitchLogic.release();
            m_roRwSwitchLogic = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
