/*
 * Launches order-related screens from a contract details context: alerts, order copies, exit
 * strategy, closing a position, charts and option rolls. Static methods build intents from the
 * arguments they are passed and start activities through the app router. Instance methods use the
 * activity, the contract data, and the optional position and portfolio type fixed at construction.
 * Exit strategy is a round trip: showExitStrategy starts it for a result, and
 * handleExitStrategyResult, given that result, finishes the current screen and reopens the order
 * screen with the original extras plus any returned prices.
 */
package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import control.Control;
import control.ExchangeUtils;
import control.OrderSide;
import control.Record;

import dc.TradeDetails;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.combo.webapp.WebAppComboActivity;
import cylerel.activity.contractdetails.ContractDetailsActUtils;
import cylerel.activity.orders.ExitStrategyActivity;
import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.orders.OrderDataParcelable;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.RequestCodes;

import java.util.ArrayList;
import java.util.List;

import app.broker.AppServices;

import orders.OrderSubscription;
import orders.OrderView;

import contractdetails.ContractDetailsData;

import portfolio.PortfolioPosition;

import uportfolio.UPortfolioType;

import util.StringUtils;

import utils.LogUtils;

import app.contract.ConidExchange;
import conid.ConidKey;
import app.contract.SecType;

import alerts.AlertCondition;
import alerts.AlertData;

import account.Account;

import alertconditions.ConditionData.AlertBuilder;
import alertconditions.ConditionType;

import combo.ComboLeg;

public class ContractDetailsOrderHelper {

    public final BaseActivity activity;
    public final ContractDetailsData data;
    /**
     * Null when built through the two-argument constructor, so closePosition, optionRoll and
     * getDisplayName need the four-argument one.
     */
    public final PortfolioPosition position;
    /**
     * Used only by resolveDisplayName, to choose which portfolio the option position lookup
     * searches.
     */
    public final UPortfolioType portfolioType;

    public ContractDetailsOrderHelper(BaseActivity activity,
                                      ContractDetailsData data) {
        this(activity, data, null, null);
    }

    public ContractDetailsOrderHelper(BaseActivity activity,
                                      ContractDetailsData data,
                                      PortfolioPosition position,
                                      UPortfolioType portfolioType) {
        this.activity = activity;
        this.data = data;
        this.position = position;
        this.portfolioType = portfolioType;
    }

    /**
     * Stores the contract data and the subscription index; showExitStrategy uses this to hand both
     * to the exit strategy screen.
     */
    public static void putContractExtras(
            ContractDetailsData data,
            Intent intent,
            BaseSubscription.SubscriptionKey subscriptionKey) {
        intent.putExtra("cylerel.contractdetails.data", data);
        intent.putExtra("cylerel.contractdetails.index", subscriptionKey.getIndex());
    }

    /**
     * Builds an alert-edit intent prefilled with one default-category condition for this contract,
     * marked transparent. The account id is added only when an account is given.
     */
    public static Intent createAlertIntent(Activity activity, ContractDetailsData contract, String symbol, Account account) {
        ConidKey holder = contract != null ? contract.conidKey() : null;
        ConidExchange conidEx = holder != null ? holder.getConidExchange() : null;
        String exch = ExchangeUtils.resolve(conidEx != null ? conidEx.getExchangeCode() : null, null);

        AlertBuilder builder = new AlertBuilder();
        builder.setCategory(ConditionType.DEFAULT.code());
        // The symbol is built as conid@exchange, with '*' for a missing conid or an empty resolved
        // exchange; so with no contract and nothing resolved, it reads '*@*'.
        builder.setSymbol((conidEx != null ? conidEx.conidString() : "*") + "@" + (StringUtils.isNotEmpty(exch) ? exch : "*"));
        builder.setSource(symbol);
        builder.setOrigin("o");

        List<AlertCondition> conditionList = new ArrayList<AlertCondition>();
        conditionList.add(new AlertCondition(builder));

        AlertData alertData = new AlertData("", "", conditionList, false, null, false);

        Class<?> alertClass = AppServices.getRouter().alertEditActivity();
        Intent alertIntent = new Intent(activity, alertClass);
        alertIntent.putExtra("cylerel.activity.alerts.AlertData", alertData);
        alertIntent.putExtra("cylerel.activity.transparent", true);
        if (account != null) {
            alertIntent.putExtra("cylerel.act.order.account", account.getAccountId());
        }
        return alertIntent;
    }

    /**
     * Opens the order screen prefilled as a copy of order, on the same or the opposite side.
     * source is copied, not changed. The copy drops any order id extra and gets the side char, the
     * duplicate parcel and an origin tag, 'moppside' or 'mduplicate'.
     */
    public static void placeOrderCopy(Activity activity, Bundle source, OrderView order, boolean useOppositeSide, boolean finishSelf) {
        if (order == null || !order.hasOrder()) {
            LogUtils.logError("OrderActionsHelper.placeOrderCopy failed: no activity or order data is missing");
            return;
        }
        // finish is requested first, but the new order screen is still started afterwards.
        if(finishSelf) {
            activity.finish();
        }

        OrderDataParcelable duplicateParcelable = OrderDataParcelable.fromOrderView(order);
        Bundle bundle = new Bundle(source);

        final String sideCode = StringUtils.normalize(duplicateParcelable.getSideCode());
        final OrderSide orderSide = OrderSide.fromCode(sideCode);
        final String origin;

        if (useOppositeSide) {
            OrderSide oppositeOrderSide = orderSide.opposite();
            final char chr;
            // A side with no opposite falls back to the UNKNOWN side char and is logged, rather
            // than aborting the copy.
            if (oppositeOrderSide == null) {
                chr = OrderSide.UNKNOWN.getCharCode();
                LogUtils.logError("orderSide=" + orderSide + " is invalid to get oppositeSide: order=" + order);
            } else {
                chr = oppositeOrderSide.getCharCode();
            }
            // Both the parcel's side and the bundle's side extra are set, so they agree.
            duplicateParcelable.setSide(String.valueOf(chr));
            bundle.putChar("cylerel.act.contractdetails.orderSide", chr);
            origin = "moppside";
        } else {
            // Same side: the parcel keeps its original side, and only the bundle extra is added.
            bundle.putChar("cylerel.act.contractdetails.orderSide", orderSide.getCharCode());
            origin = "mduplicate";
        }

        // Removes the order id inherited from source.
        bundle.remove("cylerel.act.order.orderId");
        bundle.putParcelable("cylerel.activity.order.data.duplicate", duplicateParcelable);
        bundle.putString("cylerel.act.contractdetails.orderOrigin", origin);
        Intent intent = new Intent(activity, AppServices.getRouter().orderActivityClass());
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Copies the subscription's order onto the contract of opposedRecord. It returns without
     * action when the record or subscription is missing, the subscription has no order, or its
     * size is null. The bundle carries fresh contract data, the size as a double and the
     * same-record flag, and this path never finishes the current activity.
     */
    public static void duplicateOrderFromRecord(Activity activity, Record opposedRecord, OrderSubscription subscription, boolean useOppositeSide) {
        if (opposedRecord == null || subscription == null || !subscription.hasOrder()) {
            return;
        }
        ContractDetailsData data = ContractDetailsData.fromRecord(opposedRecord);
        Bundle bundle = new Bundle();
        bundle.putParcelable("cylerel.contractdetails.data", data);

        final Number number = subscription.getSize();
        if (number == null) return;
        bundle.putDouble("cylerel.act.contractdetails.orderSize", number.doubleValue());
        bundle.putBoolean("cylerel.activity.orders.sameRecord", true);
        // Wraps the subscription as an OrderView so placeOrderCopy can read it.
        OrderView.OrderViewAdapter copy = new OrderView.OrderViewAdapter(subscription, null);

        placeOrderCopy(activity, bundle, copy, useOppositeSide, false);
    }

    /**
     * Acts only on a RESULT_OK result for EXIT_STRATEGY. The current screen is finished, and the
     * order screen is reopened with this activity's own launch extras, adding each exit price only
     * when the result carries it.
     */
    public static void handleExitStrategyResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RequestCodes.EXIT_STRATEGY ||
                resultCode != Activity.RESULT_OK) {
            return;
        }
        activity.finish();
        Bundle b = new Bundle(activity.getIntent().getExtras());
        Intent orderIntent = new Intent(activity, AppServices.getRouter().orderActivityClass());
        orderIntent.putExtras(b);

        // Presence is checked first, so the MAX_VALUE default applies only if the stored value is
        // not a double.
        if (data.hasExtra("cylerel.activity.exit.strategy.profit.taker.price")) {
            orderIntent.putExtra("cylerel.activity.exit.strategy.profit.taker.price",
                    data.getDoubleExtra("cylerel.activity.exit.strategy.profit.taker.price", Double.MAX_VALUE));
        }
        if (data.hasExtra("cylerel.activity.exit.strategy.stop.loss.price")) {
            orderIntent.putExtra("cylerel.activity.exit.strategy.stop.loss.price",
                    data.getDoubleExtra("cylerel.activity.exit.strategy.stop.loss.price", Double.MAX_VALUE));
        }

        activity.startActivity(orderIntent);
    }

    /**
     * Starts the exit strategy screen for a result, carrying the order id, the side char and the
     * contract extras. It is skipped with a warning while the activity is paused, and the cast
     * requires activity to be a BaseActivity.
     */
    public static void showExitStrategy(Activity activity,
                                        BaseSubscription.SubscriptionKey subscriptionKey,
                                        ContractDetailsData contractDetailsData,
                                        Long orderId,
                                        OrderSide orderSide) {
        ActivityState states = ((BaseActivity) activity).states();
        LogUtils.logWithFlag("PTE.showExitStrategy(orderId=" + orderId + ") states: " + states, true);
        if (states.isPaused()) {
            LogUtils.logWarning("ignored showExitStrategyTool: OrderEditActivity is paused");
            return;
        }
        try {
            // If createIntent throws NameNotFoundException, the error is logged and no screen
            // opens.
            Intent intent = ExitStrategyActivity.createIntent(activity, orderSide.getCharCode());
            intent.putExtra("cylerel.act.order.orderId", orderId);
            putContractExtras(contractDetailsData, intent, subscriptionKey);
            activity.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logErrorWithCause("showExitStrategyTool error: " + e, e);
        }
    }
    public static void showExitStrategyForOrder(BaseActivity activity,
                                                ContractDetailsData details,
                                                TradeDetails trade,
                                                Long orderId) {
        // Derives the side from the trade and a fresh subscription key from the activity before
        // delegating.
        showExitStrategy(activity, activity.createSubscriptionKey(), details, orderId, OrderSide.fromSide(trade.getSide()));
    }

    public void closePosition() {
        // Closes the whole held position, so position must be set.
        createClosePositionOrder2(position.getPositionSize());
    }

    /**
     * Opens an order that flattens a position of the given signed size. Event contracts go to the
     * event trader instead. A negative size derived from sizeStr gives side 'B', and zero or
     * positive gives 'S'. The size extra keeps its sign unchanged.
     */
    public void createClosePositionOrder2(String sizeStr) {
        if (data.conidKey().isEventContract()) {
            ContractDetailsActUtils.openEventTraderOrder(activity, data.getConidExchange().getConid(),true);
            return;
        }

        LogUtils.logDebug("createClosePositionOrder()");

        int side;
        double size = BaseUIUtil.R2(sizeStr);
        // a short position is closed by buying, a long one by selling
        if (size < 0) {
            side = 'B';
        } else {
            side = 'S';
        }

        Intent intent = new Intent(activity, AppServices.getRouter().orderActivityClass());
        intent.putExtra("cylerel.contractdetails.data", data);
        intent.putExtra("cylerel.act.contractdetails.orderSize", size);
        intent.putExtra("cylerel.act.contractdetails.orderSide", (char) side);
        intent.putExtra("cylerel.act.contractdetails.orderClose", true);
        intent.putExtra("cylerel.activity.orders.sameRecord", true);

        // With no active account, the intent goes through roRwSwitchLogic instead of being started
        // directly.
        if (Control.getInstance().hasNoActiveAccount()) {
            activity.roRwSwitchLogic().launchIntent(intent);
        } else {
            activity.startActivity(intent);
        }
    }
    public ContractDetailsData getData() {
        return data;
    }

    public void openChart() {
        AppServices.getRouter().openChart(activity, data.getRecord());
    }

    public String getDisplayName() {
        return resolveDisplayName(position);
    }

    /**
     * For option-like contracts, returns a position's symbol, or its local symbol if the symbol is
     * empty. For other types, returns the exchange of the contract's conid-exchange.
     */
    public String resolveDisplayName(PortfolioPosition position) {
        final String displayName;
        SecType secType = SecType.fromCode(data.getSecType());
        if (SecType.isOptionLike(secType)) {
            if (position.isOptionPosition()) {
                // For an option position, the name comes from the entry found by that position's
                // contract conid, in the portfolio chosen by portfolioType.
                PortfolioPosition parent = Control.getInstance().getPortfolio(portfolioType).getPositionFor(position.getContract().getConid());
                if (!StringUtils.isEmpty(parent.getSymbol())) {
                    displayName = parent.getSymbol();
                } else {
                    displayName = parent.getLocalSymbol();
                }
            } else {
                if (!StringUtils.isEmpty(position.getSymbol())) {
                    displayName = position.getSymbol();
                } else {
                    displayName = position.getLocalSymbol();
                }
            }
        } else {
            displayName = data.getConidExchange().getExchange();
        }
        return displayName;
    }

    public void optionRoll() {
        startOptionRoll(position.getPositionSize());
    }

    /**
     * Starts the option roll web app for a result, with a single current leg: this contract with
     * the quantity derived from positionSize, plus its currency, security type and display name.
     * getDisplayName reads position, so position must be set.
     */
    public void startOptionRoll(String positionSize) {
        String currency = data.contractDetails().currency();
        ConidExchange currentLegConidEx = data.getConidExchange();
        String secType = data.getSecType();
        String symbol = getDisplayName();
        double currentLegQty = BaseUIUtil.R2(positionSize);
        ArrayList<ComboLeg> currentLegs = new ArrayList<ComboLeg>();
        currentLegs.add(new ComboLeg(currentLegConidEx, currentLegQty));

        Intent intent = WebAppComboActivity.getOptionRollStartActivityIntent(activity, symbol, currency, secType, null, currentLegs);
        activity.startActivityForResult(intent, RequestCodes.OPTION_ROLL);
    }
}
