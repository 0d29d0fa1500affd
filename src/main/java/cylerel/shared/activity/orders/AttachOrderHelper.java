/*
 * Builds and keeps one attached child order, a profit taker or a stop loss, for a parent order
 * request. setupAttachOrder is the entry point: it finds a parent price from the request or from
 * mark or mid prices, takes the matching preset price, drops a preset on the wrong side of an
 * active parent, and otherwise guesses a price one tick from the parent. It then fills the order
 * with type, price text and the side opposite the parent. Later price edits go through
 * setPriceText or updateFromLine, which clear orderHandle. The static helpers resolve a market
 * price and round prices to the tick grid.
 */
package cylerel.shared.activity.orders;

import control.OrderPriceUtils;
import control.OrderSide;
import control.PriceRules;
import control.Record;

import cylerel.shared.chart.ChartModel;
import cylerel.shared.chart.ChartTraderLine;
import cylerel.shared.chart.PriceFormatter;

import java.util.List;

import orders.OrderKey;

import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRecord2;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import messages.BaseRequest;

import common.OrderStringUtils;

import utils.LogUtils;

public class AttachOrderHelper {
    /**
     * Fixed at construction; it chooses the preset price (limit or stop), the order type and the
     * direction of the guessed tick offset.
     */
    public final boolean profitTaker;

    public boolean enabled = true;
    public OrderRecord2 order;
    /**
     * Cleared to null whenever the price is rebuilt or changed.
     */
    public OrderKey orderHandle;
    public boolean labelEnabled;
    public String label;
    public boolean guessEnabled;
    public boolean limitOnly;

    public AttachOrderHelper(boolean profitTaker) {
        this.profitTaker = profitTaker;
    }

    /**
     * Disabled helpers are skipped, so the list holds only orders set up with a usable price or
     * switched on by the caller.
     */
    public void addIfEnabled(List<AttachOrderHelper> attachedOrders) {
        if (enabled) attachedOrders.add(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getOrderId() {
        return order == null ? null : order.getTimeInForce();
    }

    /**
     * Tries mark, then mid, then last price, taking the first non-empty one. The parsed value is
     * then rounded to the tick. If nothing parses, the raw text is returned, which is empty when
     * all three sources are empty.
     */
    public static String resolvePrice(Record markRec, OrderRulesResponse orderRulesResponse) {
        PriceRules priceRules = orderRulesResponse.getPriceRules();

        OrderPriceUtils orderPriceUtils;
        String price = markRec.getMarkPrice();
        if (OrderStringUtils.isEmpty(price)) {
            price = markRec.getMidPrice();
            if (OrderStringUtils.isEmpty(price)) {
                price = markRec.getLastPrice();
                // Only the last price is first read as a plain double and turned into a price with
                // createPrice.
                if (OrderStringUtils.isNotEmpty(price)) {
                    try {
                        double priceDbl = Double.parseDouble(price);
                        orderPriceUtils = priceRules.createPrice(priceDbl);
                    }
                    catch (NumberFormatException e) { // not a number: let the price rules parse the text
                        orderPriceUtils = priceRules.parse(price);
                    }
                }
                else {
                    orderPriceUtils = null;
                }
            }
            else {
                orderPriceUtils = priceRules.parse(price);
            }
        }
        else {
            orderPriceUtils = priceRules.parse(price);
        }

        if (orderPriceUtils != null) {
            Double curPrice = orderPriceUtils.getValue();
            if (curPrice != null) {
                // Rounding before toPrice keeps the text on the tick grid, for example 10.07 with
                // tick 0.05 becomes 10.05.
                curPrice = roundToTick(orderRulesResponse, curPrice);
                orderPriceUtils = priceRules.toPrice(curPrice);
            }
        }

        return orderPriceUtils != null ? orderPriceUtils.toString() : price;
    }

    public final Double guessPrice(Record markRec, OrderRulesResponse orderRulesResponse, OrderRequest parentOrderRequest) {
        final OrderSide parentOrderActionToken = OrderSide.findByCode(parentOrderRequest.side());
        // True when the guess must sit below the parent: a buy parent's stop loss (true ^ false)
        // or a sell parent's profit taker (false ^ true).
        final boolean isSellOpposite = parentOrderActionToken.isBuy() ^ profitTaker;

        // A parent with no order id is priced from the market record; one with an id uses its own
        // price or its stored fallback.
        String parentOrderPrice = parentOrderRequest.orderId() == null ? resolvePrice(markRec, orderRulesResponse) : parentOrderRequest.getPriceOrFallback();

        PriceRules priceRules = orderRulesResponse.getPriceRules();
        Double rawParentOrderPrice = priceRules.parseValue(parentOrderPrice); // i.e. parse formatted price
        if (rawParentOrderPrice == null) {
            // An unparseable price is treated as 0, so the guess becomes plus or minus one tick
            // and is then checked against the zero and negative rules.
            rawParentOrderPrice = 0.0;
        }

        Double tick = priceRules.getIncrement(orderRulesResponse.ruleForPrice(rawParentOrderPrice)).getValue();

        // Snaps the parent to the nearest tick with half to even; for example 10.02 / 0.05 = 200.4
        // rounds to 200. Then one tick is added or taken away: a buy parent's profit taker gets
        // 10.05 and its stop loss 9.95.
        double tickNumbers = Math.rint((rawParentOrderPrice / tick));
        double guessPrice = tickNumbers * tick + (isSellOpposite ? -1 : 1) * tick;

        // Zero occurs, for example, when a parent at one tick gets a guess one tick below it.
        if (guessPrice == 0 && !priceRules.allowsZeroPrice()) {
            LogUtils.logWarning("not allowed ZeroPrice: guessPrice=" + guessPrice);
            return null;
        }

        if (guessPrice < 0 && !priceRules.allowsNegativePrice()) {
            LogUtils.logWarning("not allowed Negative: guessPrice=" + guessPrice);
            return null;
        }

        return guessPrice;
    }

    public static Double roundToTick(OrderRulesResponse orderRulesResponse, Double curPrice) {
        // Null input passes through unchanged. Otherwise the value is rounded half to even to a
        // multiple of the tick that applies at that price.
        if (curPrice == null || orderRulesResponse == null) return curPrice;
        double tick = orderRulesResponse.getPriceRules().getIncrement(orderRulesResponse.ruleForPrice(curPrice)).doubleValue();
        return Math.rint((curPrice / tick)) * tick;
    }

    public boolean isLimitOnly() {
        return limitOnly;
    }

    public boolean isLabelEnabled() {
        return labelEnabled;
    }

    public boolean isProfitTaker() {
        return profitTaker;
    }

    /**
     * Sets the chart line's formatted price as the order's price text and always clears the
     * handle, even if the text is unchanged.
     */
    public void updateFromLine(ChartTraderLine line, PriceFormatter priceFormatter) {
        String priceText = priceFormatter.format(line.getPrice());
        order.setTimeInForce(priceText);
        orderHandle = null;
    }

    public void setupAttachOrder(OrderRulesResponse rulesData, Record markRec, OrderRequest parentOrderRequest) {
        if (rulesData == null || parentOrderRequest == null) {
            return;
        }
        // Runs only once per order; after a failure order is null again, so a later call tries
        // again.
        if (order != null) return;

        // Created before the price is known; the failure branch at the end sets it back to null.
        order = new OrderRecord2(new BaseRequest("?"));

        OrderSide parentOrderActionToken = OrderSide.findByCode(parentOrderRequest.side());

        PriceRules orderRules = rulesData.getPriceRules();

        OrderPresets orderAttachOprs = rulesData.getOrderPresets();
        OrderPreset orderAttachOpr = orderAttachOprs == null ? null : orderAttachOprs.getPreset();

        OrderPreset orderAttachPreset2 = orderAttachOpr == null ? null : orderAttachOpr.getProfitTaker();
        OrderPreset orderAttachPreset3 = orderAttachOpr == null ? null : orderAttachOpr.getStopLoss();

        Double attachLimit = orderAttachPreset2 == null ? null : orderAttachPreset2.getLimitPrice();
        final Double attachStop = orderAttachPreset3 == null ? null : orderAttachPreset3.getStopPrice();

        String parentOrderPrice = parentOrderRequest.getPriceOrFallback();
        final boolean isActiveOrder = parentOrderRequest.orderId() != null;

        if (OrderStringUtils.isEmpty(parentOrderPrice)) {
            OrderTypeToken orderTypeToken = OrderTypeToken.findByCode(parentOrderRequest.getType());
            // Trailing stops fall back to mid and then mark price, stop-like types only to mark,
            // and other types get no fallback.
            if (isTrailingType(orderTypeToken)) {
                String midPrice = markRec.getMidPrice();
                if (!OrderStringUtils.isEmpty(midPrice)) {
                    parentOrderRequest.setFallbackStatus(midPrice); // store the fallback price in the parent order
                    LogUtils.logWithFlag("no parentOrderPrice; using midPrice=" + midPrice + " for orderTypeToken=" + orderTypeToken, true);
                    parentOrderPrice = midPrice;
                } else {
                    String markPrice = markRec.getMarkPrice();
                    if (OrderStringUtils.isEmpty(markPrice)) {
                        LogUtils.logWarning("no parentOrderPrice; no markPrice; no midPrice for orderTypeToken=" + orderTypeToken);
                    } else {
                        parentOrderRequest.setFallbackStatus(markPrice); // store the fallback price in the parent order
                        LogUtils.logWithFlag("no parentOrderPrice; using markPrice=" + markPrice + " for orderTypeToken=" + orderTypeToken, true);
                        parentOrderPrice = markPrice;
                    }
                }
            } else if (isStopLikeType(orderTypeToken)) {
                String markPrice = markRec.getMarkPrice();
                if (OrderStringUtils.isEmpty(markPrice)) {
                    LogUtils.logWarning("no parentOrderPrice; no markPrice; for orderTypeToken=" + orderTypeToken);
                } else {
                    parentOrderRequest.setFallbackStatus(markPrice); // store the fallback price in the parent order
                    LogUtils.logWithFlag("no parentOrderPrice; using markPrice=" + markPrice + " for orderTypeToken=" + orderTypeToken, true);
                    parentOrderPrice = markPrice;
                }
            } else {
                LogUtils.logWarning("no parentOrderPrice for orderTypeToken=" + orderTypeToken);
            }
        }

        Double curPrice = null;
        if (OrderStringUtils.isEmpty(parentOrderPrice)) {
            // With no parent price, the midpoint of both presets is used, for example limit 110
            // and stop 90 give 100. This happens only when both presets are set.
            if (!PriceRules.isUnset(attachLimit) && !PriceRules.isUnset(attachStop)) {
                LogUtils.logWarning("no parentOrderPrice; using mid between profitTakerLimitPrice=" + attachLimit + "  and stopLossStopPrice=" + attachStop);
                final OrderPriceUtils middlePriceUtils = orderRules.toPrice((attachLimit + attachStop) / 2.0);
                curPrice = middlePriceUtils == null ? null : middlePriceUtils.getValue();
                parentOrderRequest.setFallbackStatus(middlePriceUtils == null ? null : middlePriceUtils.toString());
            }
        } else {
            curPrice = orderRules.parseValue(parentOrderPrice); // i.e. parse formatted price
        }

        Double candidateOrderPrice = isProfitTaker() ? attachLimit : attachStop;

        // An unset preset becomes null so the guess path below can run.
        if (PriceRules.isUnset(candidateOrderPrice)) {
            candidateOrderPrice = null;
        }
        else if (isActiveOrder && curPrice != null) {
            // Drops a preset on the wrong side of an active parent. For a buy parent at 100, a
            // profit taker limit below 100 or a stop loss above 100 is discarded and replaced by a
            // guess.
            if (parentOrderActionToken.isBuy() ^ isProfitTaker() ? curPrice < candidateOrderPrice : candidateOrderPrice < curPrice) {
                candidateOrderPrice = null;
            }
        }

        // A guess needs a parent price. guessPrice works out the parent price again on its own,
        // from the market record when the request has no order id.
        if (PriceRules.isUnset(candidateOrderPrice) && curPrice != null) {
            candidateOrderPrice = guessPrice(markRec, rulesData, parentOrderRequest);
        }

        // The order is enabled only here. A missing price disables it and drops the order, so
        // getOrder returns null.
        if (!PriceRules.isUnset(candidateOrderPrice)) {
            OrderPriceUtils orderPriceUtils = orderRules.toPrice(candidateOrderPrice);
            String priceText = orderPriceUtils != null ? orderPriceUtils.toString() : null;
            order.setTimeInForce(priceText);
            enabled = true;
            // Profit takers become limit orders and stop losses become stop orders.
            String orderTypeCode = (isProfitTaker() ? OrderTypeToken.LIMIT : OrderTypeToken.STOP).getCode();
            order.setOrderType(orderTypeCode);
            orderHandle = null;
            final String destToken = "?";
            order.setOrderDestination(destToken);

            OrderSide oppositeSide = parentOrderActionToken.opposite();
            // A parent side with no opposite is logged, and the default side is used so the order
            // still gets a side.
            if (oppositeSide == null) {
                LogUtils.logError("parentOrderSide is invalid to create opposite side: parentOrderSide=" + parentOrderActionToken);
                oppositeSide = OrderSide.DEFAULT;
            }
            order.setSide(oppositeSide.getCode());
        } else {
            LogUtils.logError("unable to define price for attach: isProfitTaker=" + isProfitTaker());
            enabled = false;
            order = null;
        }
    }

    /**
     * Chart order types plus trailing and stop-like types are the parents for which
     * setupAttachOrder has a price fallback or a chart price.
     */
    public static boolean isSupportedType(OrderTypeToken token) {
        return ChartModel.isChartOrderType(token) || isTrailingType(token) || isStopLikeType(token);
    }

    public static boolean isStopLikeType(OrderTypeToken token) {
        return token == OrderTypeToken.STOP_LIMIT || token == OrderTypeToken.MARKET_IF_TOUCHED;
    }

    public static boolean isTrailingType(OrderTypeToken token) {
        return token == OrderTypeToken.TRAILING_STOP;
    }

    public OrderRecord2 getOrder() {
        return order;
    }

    public OrderKey getOrderHandle() {
        return orderHandle;
    }

    public void setOrderHandle(OrderKey orderHandle) {
        this.orderHandle = orderHandle;
    }

    public String getLabel() {
        return label;
    }

    public void setGuessEnabled(boolean guessEnabled) {
        this.guessEnabled = guessEnabled;
    }

    public boolean isGuessEnabled() {
        return guessEnabled;
    }

    public void setLimitOnly(boolean limitOnly) {
        this.limitOnly = limitOnly;
    }

    /**
     * Requires order to be set up. The handle is cleared only when the text really changes, so
     * setting the same price again keeps it.
     */
    public void setPriceText(String priceText) {
        String oldPriceText = order.getTimeInForce();
        order.setTimeInForce(priceText);
        if (!OrderStringUtils.areEqual(oldPriceText, priceText)) {
            orderHandle = null;
        }
    }

    /**
     * Both values are stored together, so label text and its enabled flag stay in step.
     */
    public void setLabelState(final boolean enabled, final String labelValue) {
        this.labelEnabled = enabled;
        this.label = labelValue;
    }
}
