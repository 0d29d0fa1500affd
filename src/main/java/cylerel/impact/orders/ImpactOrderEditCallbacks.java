/*
 * Adapts the shared order edit callback interface to the order edit fragment. The order logic
 * calls these methods: many forward straight to the fragment, covering buttons, quantity and
 * sliders, estimates, disclaimers, buying power, funds on hold and building the order request. The
 * rest are empty or return fixed null or false values, so those hooks have no effect on this
 * screen. The subscription builds one of these around its fragment at construction and again
 * whenever a fragment is attached, so the held fragment is the one that was current at that time.
 */
package cylerel.impact.orders;

import account.Account;
import account.AccountInfo;

import android.view.ViewGroup;

import cylerel.shared.activity.orders.BaseOrderEditCallbacks;
import orders.BuyingPowerData;
import cylerel.shared.activity.orders.oe2.Oe2OrderType;

import messages.InvalidDataException;

import orders.OrderDetails;

import pb.OrderPreviewMessages;

import oca.OcaFragmentCallbacks;

import features.DisclaimerResult;

public class ImpactOrderEditCallbacks extends BaseOrderEditCallbacks {
    /**
     * Kept as the concrete fragment type so the forwards can reach its own methods; the same
     * object is also handed to the base class.
     */
    public final ImpactOrderEditFragment fragment;

    public ImpactOrderEditCallbacks(ImpactOrderEditFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public void collapseOrderPreview() {
    }

    @Override
    public void updateFractionsAd() {
    }

    @Override
    public ViewGroup contentView() {
        // No content view is supplied, so callers get null here, as they do for the basket id
        // below.
        return null;
    }

    @Override
    public String basketId() {
        return null;
    }

    @Override
    public void onPricesChanged() {
    }

    @Override
    public void onOrderTypeChanged() {
    }

    @Override
    public boolean hasChildOrders() {
        // Reports no child orders in every case.
        return false;
    }

    @Override
    public void onOrderChanged() {
    }

    @Override
    public void clearFailedOrderState() {
        fragment.clearFailedOrderState();
    }

    @Override
    public void checkButtons() {
        fragment.checkButtons();
    }

    @Override
    public void syncPageConfigMenu() {
    }

    @Override
    public void showManualOrderTimeWarningDialog(Account currentAccount) {
    }

    @Override
    public void openTradingSettingsOnDecisionMakerPage() {
    }

    @Override
    public boolean allowOvernightTradingSwitch() {
        return fragment.allowOvernightTradingSwitch();
    }

    @Override
    public void setMessageState(String message) {
    }

    @Override
    public ImpactOrderEditSubscription subscription() {
        // The fragment's subscription may be null, which accountChanged below allows for.
        return fragment.getSubscription();
    }

    @Override
    public void onOrderPreviewData(OrderPreviewMessages.OrderPreviewData orderPreviewData) {
    }

    @Override
    public void onQuantityChanged(final Double newQty) {
        fragment.onQuantityChanged(newQty);
    }

    @Override
    public void resetSliders() {
        fragment.resetSliders();
    }

    @Override
    public void showPresetInfo() {
    }

    @Override
    public void orderRequestFailed(String error) {
    }

    @Override
    public OrderDetails createOrderRequest(boolean includeId, boolean previewOffHours) throws InvalidDataException {
        // Both flags are ignored; the fragment builds the request the same way whatever they are.
        return fragment.createOrderRequest();
    }

    @Override
    public void showHSBCOrderDisclaimer(DisclaimerResult currentDisclaimer) {
        fragment.showHSBCOrderDisclaimer(currentDisclaimer);
    }

    @Override
    public void setBuyingPowerAvailableFunds(BuyingPowerData summary) {
        fragment.setBuyingPowerAvailableFunds(summary);
    }

    public void refreshTotalEstimate() {
        fragment.refreshTotalEstimate();
    }

    @Override
    public void invokeMidPriceHelpDialog() {
    }

    public boolean isEditMode() {
        return fragment.isEditMode();
    }

    public boolean isOrderStatusMode() {
        return fragment.isOrderStatusMode();
    }

    public void setFundsOnHold(String fundsValue, AccountInfo orderMessage) {
        fragment.setFundsOnHold(fundsValue, orderMessage);
    }

    public String getContractDescription() {
        return fragment.contractDescription();
    }

    public String getPartitionId() {
        return fragment.partitionId();
    }

    @Override
    public Account account() {
        return fragment.account();
    }

    /**
     * The ad flags always read false and their setters discard the value, so neither ad is ever
     * recorded as shown.
     */
    public boolean sharesAdShown() {
        return false;
    }

    public void sharesAdShown(boolean value) {
    }

    public boolean cashQuantityAdShown() {
        return false;
    }

    public void cashQuantityAdShown(boolean value) {
    }

    public void showMidPriceHelpDialog() {
    }

    public void updateSnapshotButton() {
        fragment.updateSnapshotButton();
    }

    public void refreshOrderTypeDecoration(Oe2OrderType orderType) {
        fragment.refreshOrderTypeDecoration(orderType);
    }

    public void refreshEstimateLabel(String estimatedTotal) {
        fragment.refreshEstimateLabel(estimatedTotal);
    }

    public void updateMainOrderFromOrderData() {
        fragment.updateMainOrderFromOrderData();
    }

    public void requestClarification() {
        fragment.requestClarification();
    }

    @Override
    public OcaFragmentCallbacks underlyingRecordListenable() {
        return fragment.underlyingRecordListenable();
    }

    /**
     * Preview requests made through this object do nothing, like the other empty hooks here.
     */
    public void requestOrderPreview() {
    }

    @Override
    public void accountChanged(Account account) {
        // The new account reaches the subscription only when the fragment has one; otherwise the
        // change is dropped.
        ImpactOrderEditSubscription subscription = fragment.getSubscription();
        if(subscription != null) {
            subscription.setAccount(account);
        }
    }

    public void switchOvernightTrading(boolean checked) {
        fragment.switchOvernightTrading(checked);
    }

    public void setPricePanelVisibility(boolean isVisible) {
    }

    @Override
    public void openTradingSettingsActivity(boolean setPartitionSettingsConfig) {
    }

    @Override
    public void onAccountsListChanged() {
    }
}
