/*
 * Bottom sheet that shows a P&L computation breakdown for one field of a contract, optionally for
 * a given account. The arguments set in newInstance feed a lazily built
 * PnLComputationSubscription. That subscription sends the request through Control and calls back
 * displayPnlComputation or pnlComputationDisplayFailed. Lifecycle calls go to a
 * FragmentLifecycleLogic created in onCreate, which also supplies getActivityIfSafe; both
 * callbacks reach the UI only when it returns an activity. Views are found in onViewCreated, and
 * m_content is cleared in onDestroyView so findViewById afterwards logs and returns null.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import contract.PnlComputationResponse;
import cylerel.activity.base.ActivityFeatures;
import cylerel.activity.base.FragmentLifecycleLogic;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TrackingUtil;

import java.util.List;

import utils.ActivityTitleHelper;

public class PnLComputationBottomSheetFragment extends TwsBottomSheetDialogFragment
        implements ActivityFeatures {

    /**
     * Argument keys shared by newInstance and getSubscription.
     */
    private static final String BUNDLE_FIELD_ID = "BUNDLE_FIELD_ID";
    private static final String BUNDLE_CONID_EXCH = "BUNDLE_CONID_EXCH";

    private static final String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    private FragmentLifecycleLogic m_logic;
    private View m_content;
    private View m_loading;
    private View m_debugPnlContainer;

    private PnLComputationSubscription m_subscription;

    /**
     * Built from the class name, so every instance of this sheet uses a key with the same name.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey
            = new BaseSubscription.SubscriptionKey(PnLComputationBottomSheetFragment.class.getName());

    /**
     * Returns the current subscription without creating one, unlike getSubscription.
     */
    public BaseSubscription locateSubscription() {
        return m_subscription;
    }

    /**
     * Builds the subscription on first call from the fragment arguments, so newInstance (or
     * setArguments) must have run. A missing account key reads as null.
     */
    @Override
    public PnLComputationSubscription getSubscription() {
        if (m_subscription == null) {
            final Bundle args = getArguments();
            m_subscription = new PnLComputationSubscription(
                    m_subscriptionKey,
                    args.getString(BUNDLE_FIELD_ID), args.getString(BUNDLE_CONID_EXCH),
                    args.getString(BUNDLE_ACCOUNT)
            );
        }
        return m_subscription;
    }

    /**
     * Replaces the cached subscription, so a later getSubscription returns this one instead of
     * building a new one.
     */
    public void subscription(PnLComputationSubscription subscription) {
        m_subscription = subscription;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    private PnlComputationAdapter m_pnlComputationAdapter;

    public static PnLComputationBottomSheetFragment newInstance(String fieldId, String conidExch, String accountId) {
        PnLComputationBottomSheetFragment f = new PnLComputationBottomSheetFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_FIELD_ID, fieldId);
        args.putString(BUNDLE_CONID_EXCH, conidExch);
        // A null account is simply left out of the arguments.
        if (accountId != null) {
            args.putString(BUNDLE_ACCOUNT, accountId);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.pnl_computation_bottom_sheet, container, false);
        return m_content;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // m_logic is created here, and every later lifecycle override dereferences it.
        m_logic = new FragmentLifecycleLogic(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the base teardown, so any lookup during or after it takes the logged-null
        // path.
        m_content = null;

        super.onDestroyView();
        m_logic.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        m_logic.onSaveInstanceState();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onStop();
    }

    /**
     * Searches only inside the inflated content. Before the view exists or after it is destroyed,
     * it logs an error with a stack trace and returns null.
     */
    @Override
    public View findViewById(int id) {
        if (m_content != null) {
            return m_content.findViewById(id);
        }

        utils.LogUtils.logErrorWithCause("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
        return null;
    }

    @Override
    public Activity getActivityIfSafe() {
        return m_logic.activityIfSafe();
    }

    /**
     * Shows or hides the loading indicator found in onViewCreated.
     */
    public void loading(boolean loading) {
        BaseUIUtil.setVisible(m_loading, loading);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_loading = view.findViewById(R.id.loading);
        m_debugPnlContainer = view.findViewById(R.id.pnl_computation_container);
        RecyclerView fieldDetailsRecycler = view.findViewById(R.id.field_additional_info);
        // A new adapter is made for each created view; the display callback fills it.
        m_pnlComputationAdapter = new PnlComputationAdapter(view.getContext());
        fieldDetailsRecycler.setAdapter(m_pnlComputationAdapter);
        fieldDetailsRecycler.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));

        final View learnMore = view.findViewById(R.id.learn_more);
        TrackingUtil.setupFaqLink(learnMore, "mobile_pnl", R.string.PNL_FAQ_WEB_VIEW_CAPTION);
        // Needs m_content, which onCreateViewGuarded set before this callback.
        new ActivityTitleHelper().setup(this, m_content);
    }

    /**
     * May be called off the UI thread, so it posts the work. With no safe activity the result is
     * dropped without effect.
     */
    public void displayPnlComputation(List<PnlComputationResponse.Entry> fields) {
        final Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                m_debugPnlContainer.setVisibility(View.VISIBLE);
                m_pnlComputationAdapter.setItems(fields);
            });
        }
    }

    /**
     * Shows the reason as a long toast, then closes the sheet, again only when a safe activity
     * exists.
     */
    public void pnlComputationDisplayFailed(String reason) {
        final Activity activity = getActivityIfSafe();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                PnLComputationBottomSheetFragment.this.dismiss();
            });
        }
    }

}
