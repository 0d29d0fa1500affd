package cylerel.shared.activity.orders;

import android.view.View;

import account.Account;
import account.AccountInfo;
import features.DisclaimerResult;

/**
 * The order ticket's view as its order logic (OrderSubscription) drives it: the funds and buying
 * power shown, the error / warning lines, the selected account, the buttons and sliders, the
 * quote and price cap views the status subscriptions fill, and the help / disclaimer sheets.
 */
public interface OrderEntryFragment extends OrderEntryCallbacks, OrderScreen {
    /** The ticket's activity while it is still usable (not finishing or destroyed), else null. */
    @Override
    default android.app.Activity getActivityIfSafe() {
        android.app.Activity activity = getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }

    void setFundsOnHold(String text, AccountInfo accountInfo);

    void setBuyingPowerAvailableFunds(BuyingPowerSummary buyingPower);

    void setErrorMessage(String message);

    void setWarningMessage(String message);

    Account getSelectedAccount();

    void onAccountsListChanged();

    void checkButtons();

    void resetSliders();

    void clearFailedOrderState();

    void updateSnapshotButton();

    void updateFractionsAd();

    void collapseOrderPreview();

    /** Asks the order logic for the order's preview (the preview panel shows it when it comes). */
    void requestOrderPreview();

    /** The preview panel closed: the ticket no longer counts its preview as shown. */
    default void onPreviewCollapsed() {
        collapseOrderPreview();
    }

    /** The preview panel's content changed size: the ticket brings the panel into view. */
    default void onPreviewLayoutChanged() {
    }

    View getQuoteView();

    View getPriceCapView();

    void showMidPriceHelpDialog();

    void showHSBCOrderDisclaimer(DisclaimerResult disclaimer);

    boolean isAlgoEnabled();

    boolean allowOvernightTradingSwitch();

    /** The ticket's contract record. */
    control.Record getRecord();

    /** The ticket's record, or its snapshot while no live record is there. */
    control.Record getRecordOrSnapshot();

    /** The order's side ('B' buy / 'S' sell). */
    char side();

    /** The ticket closes a position (its account is chosen for that). */
    default boolean isClosePosition() {
        return false;
    }

    /** The ticket's side is the one that closes the position. */
    default boolean isCloseSide() {
        return false;
    }

    /** Where the order comes from (the screen that opened the ticket); null when not known. */
    default String orderOrigin() {
        return null;
    }

    /** The order rules the ticket holds (null until they came). */
    orders.OrderRulesResponse getOrderRules();
}
