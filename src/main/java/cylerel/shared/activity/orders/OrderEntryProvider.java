package cylerel.shared.activity.orders;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;

import account.Account;
import control.Record;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import resources.ViewIds;
import orders.OrderRulesResponse;
import util.StringUtils;

/**
 * The order ticket's view as its order logic sees it (OrderEntryFragment), over a ticket fragment:
 * what the fragment answers itself (rules, submit) goes to it; the ticket's screen calls are the
 * subclass's (OrderEditProvider). Error and warning lines share the ticket's message line; a
 * warning does not replace an error shown.
 */
public abstract class OrderEntryProvider implements OrderEntryFragment {
    private final BaseOrderEditFragment m_fragment;
    private boolean m_errorShown;

    public OrderEntryProvider(BaseOrderEditFragment fragment) {
        m_fragment = fragment;
    }

    @Override
    public android.app.Activity getActivity() {
        return m_fragment.getActivity();
    }

    @Override
    public View findViewById(int id) {
        return m_fragment.findViewById(id);
    }

    /**
     * The ticket's launcher of a screen for its result (the order conditions editor): registered with the ticket
     * fragment, which makes its data holder, and so its rows' controllers, when its view is created.
     */
    @Override
    public androidx.activity.result.ActivityResultLauncher<android.content.Intent> createResultLauncher(
            androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult> callback) {
        return m_fragment.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), callback);
    }

    /** The ticket's record (its snapshot while the ticket runs on snapshots). */
    @Override
    public Record getRecordOrSnapshot() {
        return m_fragment.getRecordOrSnapshot();
    }

    @Override
    public void processOrderRules(OrderRulesResponse rules, char side) {
        m_fragment.processOrderRules(rules, side);
    }

    /** The server's answer comes on the connection's thread; the ticket shows it on its UI thread. */
    @Override
    public void onOrderSubmitted(Long transmitTimeNs) {
        m_fragment.runOnUiThread(() -> m_fragment.onOrderSubmitted(transmitTimeNs));
    }

    /** The ticket offers IB algos when its order rules say so. */
    @Override
    public boolean isAlgoEnabled() {
        Object subscription = m_fragment.getSubscription();
        OrderRulesResponse rules = subscription instanceof OrderEditBase ? ((OrderEditBase) subscription).orderRules() : null;
        return rules != null && rules.isIbAlgoSupported();
    }

    /**
     * Where the order logic's status draws the quote row: the ticket's price panel. In price-cap
     * mode the price-cap status draws there instead (one of the two is shown).
     */
    @Override
    public View getQuoteView() {
        return m_fragment.findViewById(R.id.pricePanel);
    }

    @Override
    public View getPriceCapView() {
        return getQuoteView();
    }

    @Override
    public Account getSelectedAccount() {
        return getAccount();
    }

    @Override
    public void setErrorMessage(String message) {
        m_errorShown = StringUtils.isNotEmpty(message);
        setMessageState(message);
    }

    @Override
    public void setWarningMessage(String message) {
        if (!m_errorShown) {
            setMessageState(message);
        }
    }

    public abstract boolean isOcaSecondaryOrder();

    public abstract String getSubscriptionId();

    public abstract Account getAccount();

    public abstract void setAccount(Account account);

    public abstract boolean cashQuantityAdShown();

    public abstract void cashQuantityAdShown(boolean shown);

    public abstract boolean sharesAdShown();

    public abstract void sharesAdShown(boolean shown);

    public abstract ViewGroup contentView();

    public abstract void showFractionalSharesHelp();

    public abstract void resetOrderPreview();

    public abstract boolean hasChildOrders();

    public abstract BaseSubscription getSubscription();

    public abstract void invokeMidPriceHelpDialog();

    public abstract void resetHolder();

    public abstract void onQuantityChanged(Double quantity);

    public abstract void openTradingSettingsActivity(boolean forOvernight);

    public abstract void openTradingSettingsOnDecisionMakerPage();

    public abstract void orderRequestFailed(String messageId);

    public abstract void requestClarification();

    public abstract void requestOrderPreview();

    public abstract Collection getOrders();

    public abstract void setMessageState(String messageState);

    public abstract String getMessageText();

    public abstract void setPricePanelVisibility(boolean visible);

    public abstract void showManualOrderTimeWarningDialog(Account account);

    public abstract void showPresetInfo();

    public abstract void switchOvernightTrading(boolean switchOn);

    public abstract void syncPageConfigMenu();

    public abstract void updateMainOrderFromOrderData();

    public abstract void updateRecord(Record record, String conid);

    @Override
    public control.Record getRecord() {
        return m_fragment.record();
    }

    /** The preview panel's content changed: the ticket scrolls it into view. */
    @Override
    public void onPreviewLayoutChanged() {
        View panel = findViewById(ViewIds.rh);
        if (panel != null && panel.isShown()) {
            panel.requestRectangleOnScreen(new android.graphics.Rect(0, 0, panel.getWidth(), panel.getHeight()));
        }
    }

    @Override
    public boolean isClosePosition() {
        return m_fragment.isClosePosition();
    }

    @Override
    public boolean isCloseSide() {
        return m_fragment.isCloseSide();
    }

    @Override
    public String orderOrigin() {
        return m_fragment.orderOrigin();
    }

    @Override
    public char side() {
        return m_fragment.side();
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        Object subscription = getSubscription();
        return subscription instanceof OrderEditBase ? ((OrderEditBase) subscription).getOrderRules() : null;
    }
}
