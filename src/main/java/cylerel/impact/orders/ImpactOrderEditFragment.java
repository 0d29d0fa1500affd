package cylerel.impact.orders;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import account.Account;
import account.AccountInfo;

import contractdetails.ContractDetailsData;

import control.Control;
import control.Record;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryParcelState;
import cylerel.shared.activity.orders.oe2.Oe2OrderType;

import features.DisclaimerResult;

import messages.InvalidDataException;

import oca.OcaFragmentCallbacks;

import orders.BuyingPowerData;
import orders.OrderDetails;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import strings.ResourceStrings;

import util.StringUtils;

/**
 * The impact app's order ticket: the base order entry (BaseOrderEditFragment: contract, side,
 * rules, submit, cancel, navigation away) for the contract and side the screen was opened with
 * (arguments as BaseOrderEditFragment.getStartIntent puts them), driven by ImpactOrderEditSubscription.
 * It keeps the order's quantity and limit price (a market order without one) and builds the order
 * request from them; the figures the logic reports (funds, buying power, estimate) are kept for the
 * ticket's views.
 */
public class ImpactOrderEditFragment extends BaseOrderEditFragment<ImpactOrderEditSubscription, BaseOrderEntryDataHolder> {
    public static final String ARG_SIDE = "cylerel.act.contractdetails.orderSide";
    public static final String ARG_PRICE = "cylerel.act.order.initial_dominant_price";
    public static final String ARG_STATUS_MODE = "cylerel.act.order.orderId";

    private ImpactOrderState m_state;
    private Double m_quantity;
    private String m_estimate;
    private String m_fundsOnHold;
    private BuyingPowerData m_buyingPower;
    private Oe2OrderType m_orderTypeDecoration;

    @Override
    public ImpactOrderEditSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ContractDetailsData data = ContractDetailsData.fromBundle(args);
        Record record = data != null ? Control.getInstance().getRecord(data.conidEx()) : null;
        Double price = args.containsKey(ARG_PRICE) ? args.getDouble(ARG_PRICE) : null;
        return new ImpactOrderEditSubscription(this, record, side(), false, null,
                price != null ? OrderTypeToken.LIMIT : OrderTypeToken.MARKET, price, null);
    }

    @Override
    public String getNameForLog() {
        return "ImpactOrderEditFragment";
    }

    @Override
    public FragmentActivity activity() {
        return getActivity();
    }

    /** Asks to switch the contract to (or from) overnight trading; yes restarts the ticket on the other route. */
    @Override
    public AlertDialog createOvernightTradingSwitchDialog(Bundle bundle) {
        final boolean toOvernight = !isOvernight();
        return new AlertDialog.Builder(requireContext())
                .setMessage(ResourceStrings.getString(toOvernight ? R.string.ENABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE : R.string.DISABLE_OVERNIGHT_TRADING_DIALOG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (d, w) -> switchOvernightTrading(toOvernight))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /** Restarts the ticket for the contract's other (overnight / regular) route. */
    public void switchOvernightTrading(boolean overnight) {
        if (overnight != isOvernight()) {
            restartActivityWithRestartIntent();
        }
    }

    /** The order went out: the ticket keeps its id and closes. */
    @Override
    public void onOrderSubmitted(Long orderId) {
        orderId(orderId);
        navigateAway();
    }

    @Override
    public void onOrderDone(String status) {
        navigateAway();
    }

    @Override
    public void processOrderRules(OrderRulesResponse rulesResponse, char side) {
        checkButtons();
    }

    /** The impact ticket offers no algos. */
    @Override
    public void processIbalgoParameters() {
    }

    /** The impact ticket offers no algos. */
    @Override
    public void processIbalgoConfig() {
    }

    /** The impact ticket shows no list of the contract's other orders. */
    @Override
    public void updateContactOrders() {
    }

    @Override
    public OrderEntryParcelState orderEditState() {
        if (m_state == null) {
            m_state = new ImpactOrderState();
            m_state.setSide(side());
        }
        return m_state;
    }

    @Override
    public void initOrderEditState(Bundle savedInstanceState) {
        ImpactOrderState restored = savedInstanceState != null ? restoreOrderEditState(savedInstanceState) : null;
        m_state = restored;
        orderEditState();
    }

    /** Sends the order through the ticket's logic. */
    @Override
    public void transmitOrder() {
        ImpactOrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.submitOrder(orderId(), null);
        }
    }

    /** The impact ticket has no price sliders. */
    @Override
    public void resetSliders() {
    }

    /** The impact ticket shows no recurring investment offer. */
    @Override
    public void updateRecurringInvestmentAds(Record record) {
    }

    /** The impact ticket shows no overnight trading offer. */
    @Override
    public void hideOvernightTradingAd() {
    }

    /** The impact ticket shows no overnight trading offer. */
    @Override
    public void addOvernightTradingAdIfNeeded(View view, OrderRulesResponse rulesResponse) {
    }

    /** The ticket is a screen of its own: no list of orders. */
    @Override
    public int listId() {
        return -1;
    }

    /** The impact ticket has no child screens to move between. */
    @Override
    public void childNavigation(boolean visible) {
    }

    /** Opens another order in a ticket of its own. */
    @Override
    public void openOrderEditActivity(OrderRecord2 record, Double preferredPrice) {
        FragmentActivity activity = getActivity();
        if (activity != null && record != null) {
            roRwSwitchLogic().launchIntent(BaseOrderEditFragment.getStartIntent(activity, record, true, preferredPrice));
        }
    }

    /** Back leaves the ticket (asking first when the order has changes). */
    public boolean onBackPressed() {
        navigateAway();
        return true;
    }

    /** The quantity set from outside (e.g. a position's size). */
    public void setOrderSize(double quantity) {
        onQuantityChanged(quantity);
    }

    public void onQuantityChanged(Double quantity) {
        m_quantity = quantity;
        refreshTotalEstimate();
    }

    public Double quantity() {
        return m_quantity;
    }

    /** The order for the ticket's contract, side, quantity and limit price (market without one). */
    public OrderDetails createOrderRequest() throws InvalidDataException {
        Record record = record();
        if (record == null) {
            throw new InvalidDataException("no contract");
        }
        if (m_quantity == null || m_quantity <= 0) {
            throw new InvalidDataException("no quantity");
        }
        Bundle args = getArguments();
        Double price = args != null && args.containsKey(ARG_PRICE) ? args.getDouble(ARG_PRICE) : null;
        OrderTypeToken type = price != null ? OrderTypeToken.LIMIT : OrderTypeToken.MARKET;
        Account account = account();
        OrderDetails details = OrderDetails.create(null, null, null, side(), null, localOrderId(), type, '0',
                price != null ? price : Double.MAX_VALUE, Double.MAX_VALUE, record.symbol(), record.currency(),
                account != null ? account.getAccountId() : null, null, Boolean.FALSE, record.exchange(), null, false);
        details.setOrderQuantity(Math.round(m_quantity));
        return details;
    }

    /** Shows the disclaimer the order needs (its text), if any. */
    public void showHSBCOrderDisclaimer(DisclaimerResult disclaimer) {
        if (disclaimer != null && getActivity() != null && StringUtils.isNotEmpty(disclaimer.toString())) {
            Toast.makeText(getActivity(), disclaimer.toString(), Toast.LENGTH_LONG).show();
        }
    }

    public void setBuyingPowerAvailableFunds(BuyingPowerData buyingPower) {
        m_buyingPower = buyingPower;
    }

    public BuyingPowerData buyingPower() {
        return m_buyingPower;
    }

    /** The estimate follows the quantity: asks the logic to redraw the ticket. */
    public void refreshTotalEstimate() {
        ImpactOrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.refreshView();
        }
    }

    public void refreshEstimateLabel(String estimatedTotal) {
        m_estimate = estimatedTotal;
    }

    public String estimate() {
        return m_estimate;
    }

    /** The ticket shows an existing order's status (it was opened for an order id). */
    public boolean isOrderStatusMode() {
        Bundle args = getArguments();
        return args != null && args.containsKey(ARG_STATUS_MODE);
    }

    public void setFundsOnHold(String fundsValue, AccountInfo accountInfo) {
        m_fundsOnHold = fundsValue;
    }

    public String fundsOnHold() {
        return m_fundsOnHold;
    }

    /** The contract as the ticket names it. */
    public String contractDescription() {
        Record record = record();
        return record != null ? record.getContractDescription() : null;
    }

    public Account account() {
        ImpactOrderEditSubscription subscription = getSubscription();
        return subscription != null ? subscription.currentAccount() : null;
    }

    /** The order's snapshot state changed: the buttons follow it. */
    public void updateSnapshotButton() {
        checkButtons();
    }

    public void refreshOrderTypeDecoration(Oe2OrderType orderType) {
        m_orderTypeDecoration = orderType;
    }

    public Oe2OrderType orderTypeDecoration() {
        return m_orderTypeDecoration;
    }

    /** The order's contract clarification is asked for again (the logic reloads the order's data). */
    public void requestClarification() {
        ImpactOrderEditSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.reloadController();
        }
    }

    /** The listener of the contract's (or its underlying's) record updates: the ticket itself. */
    public OcaFragmentCallbacks underlyingRecordListenable() {
        return this;
    }
}
