/*
 * Adapts the shared order-entry provider interface to one OrderEditFragment. Most calls are passed
 * straight to the fragment. Reads that go through the fragment's data holder return null when
 * there is no holder. Preview requests and resets go through the subscription that the fragment
 * locates, and only log an error when none is found. Incoming preview data is posted to the
 * platform first, and reaches the fragment only if its activity still exists when the posted task
 * runs.
 */
package cylerel.activity.orders;

import account.Account;
import account.AccountInfo;

import android.view.ViewGroup;

import control.Record;

import features.DisclaimerResult;

import cylerel.shared.activity.orders.BuyingPowerSummary;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryProvider;
import cylerel.shared.app.BaseTwsPlatform;

import java.util.Collection;

import messages.InvalidDataException;

import orders.OrderDetails;

import pb.OrderPreviewMessages.OrderPreviewData;

import utils.LogUtils;

public class OrderEditProvider extends OrderEntryProvider {
	/**
	 * The fragment that every call is delegated to; the same instance is passed to the super
	 * constructor.
	 */
	public final OrderEditFragment fragment;

	public OrderEditProvider(OrderEditFragment fragment) {
		super(fragment);
		this.fragment = fragment;
	}

	@Override
	public boolean isOcaSecondaryOrder() {
		return fragment.isOCASecondaryOrder();
	}

	@Override
	public String getSubscriptionId() {
		return fragment.getSubscription().getSubscriptionId();
	}

	@Override
	public Account getAccount() {
		OrderEntryDataHolder holder = fragment.dataHolder();
		// Returns null instead of failing when the fragment has no data holder yet (or no longer
		// has one).
		return holder != null ? holder.getAccount() : null;
	}

	@Override
	public boolean cashQuantityAdShown() {
		return fragment.cashQuantityAdShown();
	}

	@Override
	public boolean sharesAdShown() {
		return fragment.sharesAdShown();
	}

	@Override
	public void cashQuantityAdShown(boolean value) {
		fragment.cashQuantityAdShown(value);
	}

	@Override
	public void sharesAdShown(boolean value) {
		fragment.sharesAdShown(value);
	}

	@Override
	public boolean allowOvernightTradingSwitch() {
		return fragment.allowOvernightTradingSwitch();
	}

	@Override
	public void checkButtons() {
		fragment.checkButtons();
	}

	@Override
	public void clearFailedOrderState() {
		fragment.clearFailedOrderState();
	}

	@Override
	public void collapseOrderPreview() {
		fragment.collapseOrderPreview();
	}

	@Override
	public ViewGroup contentView() {
		return null;
	}

	@Override
	public OrderDetails createOrderRequest(boolean tif5, boolean authRisk) throws InvalidDataException {
		return fragment.createOrderRequest(tif5, authRisk);
	}

	@Override
	public void showFractionalSharesHelp() {
		fragment.showFractionalSharesHelpDialog();
	}

	@Override
	public void resetOrderPreview() {
		// This uses locateSubscription rather than getSubscription, which may yield null. In that
		// case nothing is reset and only an error is logged.
		OrderEditSubscription s = fragment.locateSubscription();
		if (s != null) {
			s.resetOrderPreview();
		} else {
			LogUtils.logError("OrderEditProvider: failed to reset Order Preview data since no order subscription available.");
		}
	}

	@Override
	public boolean hasChildOrders() {
		return fragment.hasChildOrders();
	}

	@Override
	public OrderEditSubscription getSubscription() {
		return fragment.getSubscription();
	}

	@Override
	public void invokeMidPriceHelpDialog() {
		fragment.invokeMidPriceHelpDialog();
	}

	/**
	 * Runs inside the task that onOrderPreviewData posts. The activity check is made at delivery
	 * time, so preview data that arrives after the activity is gone is logged and dropped rather
	 * than pushed into a dead fragment.
	 */
	public final void deliverOrderPreview(final OrderPreviewData data) {
		if (fragment.getActivityIfSafe() != null) {
			fragment.onOrderPreviewData(data);
		} else {
			LogUtils.logError("OrderPreviewData ignored: activity already destroyed: " + fragment);
		}
	}

	@Override
	public void resetHolder() {
		final OrderEntryDataHolder dataHolder = fragment.dataHolder();
		// Without a data holder there is nothing to reset, so this is a no-op.
		if (dataHolder != null) {
			dataHolder.reset();
		}
	}

	@Override
	public String localOrderId() {
		return fragment.localOrderId();
	}

	@Override
	public void onAccountsListChanged() {
		fragment.onAccountsListChanged();
	}

	@Override
	public void onOrderPreviewData(OrderPreviewData data) {
		// Delivery is deferred through BaseTwsPlatform.post instead of calling the fragment
		// directly. The activity-alive check therefore happens when the posted task runs.
		BaseTwsPlatform.post(() -> deliverOrderPreview(data));
	}

	@Override
	public void onQuantityChanged(Double quantity) {
		fragment.onQuantityChanged(quantity);
	}

	@Override
	public void openTradingSettingsActivity(boolean forOvernight) {
		fragment.openTradingSettingsActivity(forOvernight);
	}

	@Override
	public void openTradingSettingsOnDecisionMakerPage() {
		fragment.openTradingSettingsOnDecisionMakerPage();
	}

	@Override
	public void orderRequestFailed(String messageId) {

	}

	@Override
	public void requestClarification() {
		fragment.requestClarification();
	}

	@Override
	public void requestOrderPreview() {
		// This has the same null handling as resetOrderPreview: with no subscription located, no
		// preview is requested and an error is logged.
		OrderEditSubscription s = fragment.locateSubscription();
		if (s != null) {
			s.requestOrderPreview();
		} else {
			LogUtils.logError("OrderEditProvider: failed to request Order Preview since no order subscription available.");
		}
	}

	@Override
	public void resetSliders() {
		fragment.resetSliders();
	}

	@Override
	public Collection getOrders() {
		// getOrCreateSubscription guarantees there is a subscription to ask. The subscription
		// returns its child-orders table rows, or an empty list while no table exists, so the
		// result is not null.
		return fragment.getOrCreateSubscription().getOrders();
	}

	@Override
	public void setBuyingPowerAvailableFunds(BuyingPowerSummary data) {
		fragment.setBuyingPowerAvailableFunds(data);
	}

	@Override
	public void setFundsOnHold(String fundsOnHold, AccountInfo accountInfo) {
		fragment.setFundsOnHold(fundsOnHold, accountInfo);
	}

	@Override
	public void setMessageState(String messageState) {
		fragment.setMessageState(messageState);
	}

	@Override
	public void setPricePanelVisibility(boolean visible) {
		fragment.setPricePanelVisibility(visible);
	}

	@Override
	public void showHSBCOrderDisclaimer(DisclaimerResult disclaimer) {
	}

	@Override
	public void showManualOrderTimeWarningDialog(Account account) {
		fragment.showManualOrderTimeWarningDialog(account);
	}

	@Override
	public void showMidPriceHelpDialog() {
		fragment.showMidPriceHelpDialog();
	}

	@Override
	public void showPresetInfo() {
		fragment.showPresetInfo();
	}

	@Override
	public void switchOvernightTrading(boolean switchOn) {
		fragment.switchOvernightTrading(switchOn);
	}

	@Override
	public void syncPageConfigMenu() {
		fragment.syncPageConfigMenu();
	}

	@Override
	public void updateFractionsAd() {
		fragment.updateFractionsAd();
	}

	@Override
	public void updateMainOrderFromOrderData() {
		fragment.updateMainOrderFromOrderData();
	}

	@Override
	public void updateSnapshotButton() {
		fragment.updateSnapshotButton();
	}

	@Override
	public String getMessageText() {
		final OrderEntryDataHolder holder = fragment.dataHolder();
		// Returns null when there is no holder, in the same way as getAccount.
		return holder != null ? holder.getMessageText() : null;
	}

	@Override
	public void setAccount(Account acc) {
		final OrderEditSubscription s = fragment.getSubscription();
		// The account reaches the subscription only if one exists, but checkButtons runs in every
		// case, so the buttons are re-evaluated even when the account could not be applied.
		if (s != null) {
			s.setAccount(acc);
		}
		fragment.checkButtons();
	}

	@Override
	public void updateRecord(Record rec, String conid) {
		// getOrCreateSubscription creates the subscription on demand, so a record update that
		// arrives before one exists still has a target.
		fragment.getOrCreateSubscription().updateRecord(rec, conid);
	}
}
