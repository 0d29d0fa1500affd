package cylerel.shared.activity.orders;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import account.Account;

import features.DisclaimerResult;

import oca.OcaFragmentCallbacks;

import orders.BuyingPowerData;
import orders.OrderRulesResponse;

/**
 * The view side of an order ticket as its order logic sees it (OrderEntryFragment): the screen
 * and its views, the order rules and the submitted order go to the ticket's fragment; messages
 * are shown on the screen; each ticket (e.g. the impact one) says how it shows the rest.
 */
public abstract class BaseOrderEditCallbacks implements OrderEntryFragment {
    private final BaseOrderEditFragment m_fragment;
    private BuyingPowerSummary m_buyingPowerSummary;

    public BaseOrderEditCallbacks(BaseOrderEditFragment fragment) {
        m_fragment = fragment;
    }

    @Override
    public Activity getActivity() {
        return m_fragment.getActivity();
    }

    @Override
    public View findViewById(int id) {
        return m_fragment.findViewById(id);
    }

    @Override
    public void processOrderRules(OrderRulesResponse params, char accKeyFlag) {
        m_fragment.processOrderRules(params, accKeyFlag);
    }

    @Override
    public void onOrderSubmitted(Long transmitTimeNs) {
        m_fragment.onOrderSubmitted(transmitTimeNs);
    }

    /** An error line for the order: shown on the screen. */
    @Override
    public void setErrorMessage(String message) {
        showMessage(message);
    }

    /** A warning for the order: shown on the screen. */
    @Override
    public void setWarningMessage(String message) {
        showMessage(message);
    }

    private void showMessage(String message) {
        Activity activity = getActivity();
        if (activity != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public Account getSelectedAccount() {
        return account();
    }

    /** The buying power summary the logic computed (the ticket shows its own figures from it). */
    @Override
    public void setBuyingPowerAvailableFunds(BuyingPowerSummary buyingPower) {
        m_buyingPowerSummary = buyingPower;
    }

    public BuyingPowerSummary buyingPowerSummary() {
        return m_buyingPowerSummary;
    }

    /** The ticket's quote line, if its layout has one (R.id.quote_view). */
    @Override
    public View getQuoteView() {
        return findViewById(cylerel.app.R.id.quote_view);
    }

    /** The ticket's price cap line, if its layout has one (R.id.price_cap_view). */
    @Override
    public View getPriceCapView() {
        return findViewById(cylerel.app.R.id.price_cap_view);
    }

    /** The ticket offers IB algos when the order's rules support them. */
    @Override
    public boolean isAlgoEnabled() {
        OrderEditBase subscription = subscription();
        OrderRulesResponse rules = subscription != null ? subscription.getOrderRules() : null;
        return rules != null && rules.isIbAlgoSupported();
    }

    public abstract void collapseOrderPreview();

    public abstract void updateFractionsAd();

    /** The ticket's content view; null when it has none to offer. */
    public abstract ViewGroup contentView();

    /** The basket the order belongs to; null for none. */
    public abstract String basketId();

    public abstract void onPricesChanged();

    public abstract void onOrderTypeChanged();

    public abstract boolean hasChildOrders();

    public abstract void onOrderChanged();

    public abstract void clearFailedOrderState();

    public abstract void checkButtons();

    public abstract void syncPageConfigMenu();

    public abstract void showManualOrderTimeWarningDialog(Account currentAccount);

    public abstract void openTradingSettingsOnDecisionMakerPage();

    public abstract boolean allowOvernightTradingSwitch();

    public abstract void setMessageState(String message);

    /** The ticket's subscription. */
    public abstract OrderEditBase subscription();

    public abstract void onQuantityChanged(Double newQty);

    public abstract void resetSliders();

    public abstract void showPresetInfo();

    public abstract void showHSBCOrderDisclaimer(DisclaimerResult currentDisclaimer);

    public abstract void setBuyingPowerAvailableFunds(BuyingPowerData summary);

    public abstract void invokeMidPriceHelpDialog();

    /** The account the order is for. */
    public abstract Account account();

    public abstract OcaFragmentCallbacks underlyingRecordListenable();

    public abstract void accountChanged(Account account);

    public abstract void openTradingSettingsActivity(boolean setPartitionSettingsConfig);

    public abstract void onAccountsListChanged();
    /** OrderScreen: an account picked on the ticket goes where accountChanged takes it. */
    @Override
    public void setAccount(Account account) {
        accountChanged(account);
    }

    @Override
    public control.Record getRecord() {
        return m_fragment.record();
    }

    @Override
    public control.Record getRecordOrSnapshot() {
        return m_fragment.getRecordOrSnapshot();
    }

    @Override
    public char side() {
        return m_fragment.side();
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        OrderEditBase subscription = subscription();
        return subscription != null ? subscription.getOrderRules() : null;
    }
}
