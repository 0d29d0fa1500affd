/*
 * Builds the launchpad list in code: a recycler of recent records, then the Trade and Deposit
 * rows, then a funds line. One ImpactTradeLaunchpadSubscription is shared through
 * AccountSubscriptionKeys under SUBSCRIPTION_KEY, so a sheet recreated after a configuration
 * change finds and reuses it. The sheet attaches to it in onCreate, resumes and pauses it with its
 * own lifecycle, and detaches in onDestroy, unregistering it only when the sheet is really going
 * away. The update methods null-check the view fields because onDestroyView clears them while the
 * sheet can still be attached.
 */
package cylerel.impact.dialogs.tradelaunchpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountUpdates;
import app.broker.AppServices;
import app.login.AccountSubscriptionKeys;
import app.selbenex.ImpactTradeLaunchpadAdapter;
import app.selbenex.ImpactTradeLaunchpadSubscription;

import control.Record;

import cylerel.activity.deposit.DepositBottomSheetFragment;
import cylerel.activity.portfolio.PortfolioRecurringHost;
import cylerel.activity.portfolio.RecurringInvestmentPortfolioBase;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

/**
 * The impact trade launchpad: where a trade starts from — the recently viewed contracts (tap one to
 * open its details), find the contract to trade, or fund the account first (with the account's
 * available funds once the server has sent them). The sheet hosts ImpactTradeLaunchpadSubscription,
 * which keeps the recent records and the funds up to date.
 */
public class ImpactTradeLaunchpadBottomSheet extends TwsBottomSheetDialogFragment implements PortfolioRecurringHost {

    /**
     * The registry key that lets a new sheet instance find the subscription an earlier instance
     * left registered.
     */
    public static final BaseSubscription.SubscriptionKey SUBSCRIPTION_KEY = new BaseSubscription.SubscriptionKey("ImpactTradeLaunchpad");

    private ImpactTradeLaunchpadSubscription m_subscription;
    private ImpactTradeLaunchpadAdapter m_adapter;
    private RecyclerView m_recentList;
    private TextView m_fundsView;

    public static ImpactTradeLaunchpadBottomSheet newInstance() {
        return new ImpactTradeLaunchpadBottomSheet();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses a subscription still registered under the key, for example one kept through a
        // configuration change; otherwise a new one is made and registered.
        BaseSubscription existing = AccountSubscriptionKeys.find(SUBSCRIPTION_KEY);
        if (existing instanceof ImpactTradeLaunchpadSubscription) {
            m_subscription = (ImpactTradeLaunchpadSubscription) existing;
        } else {
            m_subscription = new ImpactTradeLaunchpadSubscription(SUBSCRIPTION_KEY);
            AccountSubscriptionKeys.register(m_subscription);
        }
        // onCreate runs before onCreateViewGuarded, so m_subscription is set when the adapter
        // below is built from it.
        m_subscription.attachFragment(this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);

        m_recentList = new RecyclerView(inflater.getContext());
        m_recentList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        m_adapter = new ImpactTradeLaunchpadAdapter(m_subscription, inflater.getContext());
        // Only Record items react to a tap; the subscription opens the record's details and gets
        // dismissAllowingStateLoss as the callback that closes the sheet.
        m_adapter.setOnItemClickListener((adapter, item, view) -> {
            if (item instanceof Record) {
                m_subscription.openDocuments((Record) item, this::dismissAllowingStateLoss);
            }
        });
        m_recentList.setAdapter(m_adapter);
        list.addView(m_recentList);

        addItem(list, R.string.TRADE, activity ->
                activity.startActivity(new Intent(activity, AppServices.getRouter().queryContractActivity())));
        addItem(list, R.string.DEPOSIT, DepositBottomSheetFragment::depositOrShowDialog);
        m_fundsView = new TextView(list.getContext());
        // 16 dp in pixels, e.g. 32 px at density 2.0; the funds line gets no top padding so it
        // sits right under the Deposit row.
        int pad = (int) (16 * list.getResources().getDisplayMetrics().density);
        m_fundsView.setPadding(pad, 0, pad, pad);
        list.addView(m_fundsView);
        // Fills the funds and the list visibility at once, so a new view does not wait for the
        // next update to show them.
        updateOnFundAccount();
        updateAdapter();
        return list;
    }

    /**
     * Each row dismisses the sheet and then runs its action with the activity read just before,
     * skipping the action when the sheet had none.
     */
    private void addItem(LinearLayout list, int textId, final java.util.function.Consumer<Activity> action) {
        TextView item = new TextView(list.getContext());
        int pad = (int) (16 * list.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setText(ResourceStrings.getString(textId));
        item.setOnClickListener(v -> {
            Activity activity = getActivity();
            dismissAllowingStateLoss();
            if (activity != null) {
                action.accept(activity);
            }
        });
        list.addView(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause mirror each other: the subscription is told after the sheet resumes and
        // before it pauses.
        m_subscription.resumeFragment(this);
    }

    @Override
    public void onPause() {
        m_subscription.pauseFragment(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and nulling the views makes later updateAdapter,
        // updateOnFundAccount and updateFromRecord calls do nothing until a new view exists.
        if (m_recentList != null) {
            m_recentList.setAdapter(null);
        }
        m_recentList = null;
        m_adapter = null;
        m_fundsView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        // Removing is false only during a configuration change; then the subscription stays
        // registered so the recreated sheet picks it up in onCreate.
        boolean removing = activity == null || !activity.isChangingConfigurations();
        m_subscription.detachFragment(this, removing);
        if (removing) {
            AccountSubscriptionKeys.unregister(m_subscription);
        }
        super.onDestroy();
    }

    /** The account's funds changed: shows the available funds the server sent last. */
    public void updateOnFundAccount() {
        if (m_fundsView != null) {
            // Hands the last funds text the account updates hold to setTextOrHide.
            BaseUIUtil.setTextOrHide(m_fundsView, AccountUpdates.lastValueText(AccountUpdates.FUNDS));
        }
    }

    /** The recent records changed: the list shows them again (hidden while there are none). */
    public void updateAdapter() {
        if (m_adapter != null) {
            m_adapter.notifyDataSetChanged();
            // A list with zero items is set to GONE, so the Trade row moves to the top.
            m_recentList.setVisibility(m_adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    // ---- PortfolioRecurringHost: the subscription's bound fragment

    @Override
    public void updateFromRecord(Record record) {
        // Record updates reach the adapter only while the view exists.
        if (m_adapter != null) {
            m_adapter.updateFromRecord(record);
        }
    }

    @Override
    public void updateRecurringInvestmentData() {
    }

    @Override
    public RecurringInvestmentPortfolioBase.CounterCallback getCounterCallback() {
        // The sheet offers no counter callback and prepares no dialog (onPrepareDialog returns
        // false).
        return null;
    }

    @Override
    public View findViewById(int viewId) {
        // Searches the sheet's own view; null before the view exists or after it is destroyed.
        View root = getView();
        return root != null ? root.findViewById(viewId) : null;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public BaseSubscription getSubscription() {
        return m_subscription;
    }

    @Override
    public boolean onPrepareDialog(int dlgId, Dialog dialog, Bundle args) {
        return false;
    }
}
