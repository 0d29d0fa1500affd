/*
 * Carries every parameter of one order, plus nested legs and child orders, for sending as an
 * OrderSubmitMessage. create builds an instance from an order type token and raw prices, where
 * Double.MAX_VALUE means unset. It keeps the limit price only for LIMIT and STOP_LIMIT, and the
 * stop price only for STOP and STOP_LIMIT. writeTo adds HAS_LEGS when legs exist and lets
 * OrderFieldMappings write this order's own fields through the getters. It then writes each child
 * order and each leg recursively into the same message. Constructor values are mostly final, while
 * later setters fill side, trail price, quantities and allocation settings.
 */
package orders;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import fields.AccountFields;

public class OrderDetails {
    public final String action;
    public final String routing;
    public final Character tif;
    public final Double priceIncrement;
    public final Double lastPrice;
    public final String orderTypeName;
    public final Double limitPrice;
    public final Double stopPrice;
    public final Double minPrice;
    public final Double maxPrice;
    public final Double dynamicPrice;
    public final String clearingAccount;
    public final String destination;
    public final String venue;
    public Long permId;
    public final Boolean outsideRth;
    public final Character exemptCode;
    public String symbol;
    public String currency;
    public Boolean eTradeOnly;
    public final Double stopLimit;
    public final String clientId;
    public String exchange;
    public Boolean firmQuoteOnly;
    public final boolean deferSend;

    public Character tradeSide;
    public Double trailStopPrice;
    public String ocaGroup;
    public String ocaType;
    public Double auxPrice;
    public Boolean hidden;
    public Long quantity;
    public Boolean confirmed;
    public Long filledQuantity;
    public boolean allOrNone;
    public String faMethod;
    public String faGroup;
    public String faProfile;
    public Integer displaySize;
    /**
     * Null or empty means no legs; writeTo checks both.
     */
    public List<OrderDetails> orderLegs;
    public String orderKey;
    public Boolean autoCancel;
    /**
     * Created lazily by addChildOrder and null until the first child is added.
     */
    public LinkedList<OrderDetails> childOrders;
    /**
     * Each order gets its own store, created in the constructor.
     */
    public final PreferenceStore auxParams;
    /** The swap target conidex (OrderFactory.createSwapOrder), sent as SWAP_CONIDEX. */
    public String algoStrategy;
    /** Sent as ALLOCATION_METHOD; set by the exit strategy from its main order. */
    public String openClose;
    /** Short-sale marker: bit 1 of ORDER_EXTRA_ATTRIBUTES. */
    public Boolean shortSale;
    public String parentOrderId;
    public Boolean modifyChildren;
    public String decisionMaker;

    public OrderDetails(
            String action,
            String routing,
            Character tif,
            Double priceIncrement,
            Double lastPrice,
            String orderTypeName,
            Double limitPrice,
            Double stopPrice,
            Double minPrice,
            Double maxPrice,
            Double dynamicPrice,
            String clearingAccount,
            String destination,
            String venue,
            Long permId,
            Boolean outsideRth,
            Character exemptCode,
            String symbol,
            String currency,
            Boolean eTradeOnly,
            Double stopLimit,
            String clientId,
            String exchange,
            Boolean firmQuoteOnly,
            boolean deferSend) {

        this.auxParams = new PreferenceStore();
        this.action = action;
        this.routing = routing;
        this.tif = tif;
        this.priceIncrement = priceIncrement;
        this.lastPrice = lastPrice;
        this.orderTypeName = orderTypeName;
        this.limitPrice = limitPrice;
        this.stopPrice = stopPrice;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.dynamicPrice = dynamicPrice;
        this.clearingAccount = clearingAccount;
        this.destination = destination;
        this.venue = venue;
        this.permId = permId;
        this.outsideRth = outsideRth;
        this.exemptCode = exemptCode;
        this.symbol = symbol;
        this.currency = currency;
        this.eTradeOnly = eTradeOnly;
        this.stopLimit = stopLimit;
        this.clientId = clientId;
        this.exchange = exchange;
        this.firmQuoteOnly = firmQuoteOnly;
        this.deferSend = deferSend;
    }

    /**
     * Null-tolerant. For example, LIMIT and STOP_LIMIT give true, while STOP and null give false.
     */
    public static boolean hasLimitPrice(OrderTypeToken orderType) {
        return (orderType != null) && (orderType == OrderTypeToken.LIMIT || orderType == OrderTypeToken.STOP_LIMIT);
    }

    public static boolean hasStopPrice(OrderTypeToken orderType) {
        return (orderType != null) && (orderType == OrderTypeToken.STOP || orderType == OrderTypeToken.STOP_LIMIT);
    }

    public static OrderDetails create(final String action, final String routing, final Double priceIncrement, final Character tradeSide,
                                      final Double trailStopPrice, final String orderKey, final OrderTypeToken orderTypeToken, final char tif,
                                      final double orderPrice, final double stopPrice, final String symbol, final String currency,
                                      final String clearingAccount, final Boolean eTradeOnly, final Boolean outsideRth, final String exchange,
                                      final Boolean firmQuoteOnly, final boolean deferSend) {
        // orderTypeToken must be non-null, because getCode is called on it. Example: LIMIT with
        // orderPrice 10.5 and stopPrice MAX_VALUE gives limit 10.5 and no stop. STOP with the same
        // arguments gives neither, because STOP carries no limit price and the stop is unset.
        OrderDetails details = new OrderDetails(action, routing, tif, priceIncrement, null,
                orderTypeToken.getCode(),
                orderPrice != Double.MAX_VALUE && hasLimitPrice(orderTypeToken) ? Double.valueOf(orderPrice) : null,
                stopPrice != Double.MAX_VALUE && hasStopPrice(orderTypeToken) ? Double.valueOf(stopPrice) : null,
                null, null, null, clearingAccount, null, null, null,
                outsideRth, null, symbol, currency, eTradeOnly, null, null, exchange,
                firmQuoteOnly, deferSend);

        // Key, side and trail price are not constructor parameters, so they are set afterwards.
        details.setOrderKey(orderKey);
        details.setTradeSide(tradeSide);
        details.setTrailStopPrice(trailStopPrice);

        return details;
    }

    /** Read by OrderFieldMappings for STOP_PRICE (like the getters at the end: the name it reads, over the field of that tag's value). */
    public Double getLimitPrice() {
        return stopPrice;
    }

    public Double getStopLimit() {
        return stopLimit;
    }

    public String getSymbol() {
        return symbol;
    }

    public Long getFilledQuantity() {
        return filledQuantity;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public Boolean getAutoCancel() {
        return autoCancel;
    }

    public void setAutoCancel(Boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    public String getOcaType() {
        return ocaType;
    }

    public void setOcaType(String ocaType) {
        this.ocaType = ocaType;
    }

    public void setOrderLegs(List orderLegs) {
        this.orderLegs = orderLegs;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    public void setAllOrNone(boolean allOrNone) {
        this.allOrNone = allOrNone;
    }

    public boolean isAllOrNone() {
        return allOrNone;
    }

    public Character getExemptCode() {
        return exemptCode;
    }

    public Long getPermId() {
        return permId;
    }

    public void setPermId(Long permId) {
        this.permId = permId;
    }

    public String getOcaGroup() {
        return ocaGroup;
    }

    public void setOcaGroup(String ocaGroup) {
        this.ocaGroup = ocaGroup;
    }

    public PreferenceStore getAuxParams() {
        return auxParams;
    }

    /**
     * Merges the JSON object's entries into the existing aux params instead of replacing them.
     */
    public void addAuxParams(JSONObject object) {
        auxParams.addAll(object);
    }

    public String getOrderTypeName() {
        return orderTypeName;
    }

    public Boolean getOutsideRth() {
        return outsideRth;
    }

    public String getAction() {
        return action;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The list is created on first use, so childOrders stays null for orders without children.
     */
    public void addChildOrder(OrderDetails childOrderDetails) {
        if (childOrders == null) {
            childOrders = new LinkedList<>();
        }

        childOrders.add(childOrderDetails);
    }

    public Character getTif() {
        return tif;
    }

    public String getFaGroup() {
        return faGroup;
    }

    public Double getPriceIncrement() {
        return priceIncrement;
    }

    public void setFaGroup(String faGroup) {
        this.faGroup = faGroup;
    }

    public String getDestination() {
        return destination;
    }

    public String getFaProfile() {
        return faProfile;
    }

    public Double getStopPrice() {
        return stopPrice;
    }

    public void setFaProfile(String faProfile) {
        this.faProfile = faProfile;
    }

    public String getFaMethod() {
        return faMethod;
    }

    public Character getTradeSide() {
        return tradeSide;
    }

    public void setFaMethod(String faMethod) {
        this.faMethod = faMethod;
    }

    public void setTradeSide(Character tradeSide) {
        this.tradeSide = tradeSide;
    }

    public String getClearingAccount() {
        return clearingAccount;
    }

    public Double getTrailStopPrice() {
        return trailStopPrice;
    }

    /**
     * The resulting order is: HAS_LEGS if any legs exist, this order's own fields, every child
     * depth-first, then every leg depth-first. All of them go into the one message.
     */
    public void writeTo(OrderSubmitMessage message) {
        boolean atLeastOneChild = false;
        if (orderLegs != null && !orderLegs.isEmpty()) {
            atLeastOneChild = true;
        }

        if (atLeastOneChild) {
            message.add(AccountFields.HAS_LEGS.of(true));
        }

        OrderFieldMappings.populateFromOrder(this, message);

        if (childOrders != null) {
            for (OrderDetails child : childOrders) {
                child.writeTo(message);
            }
        }

        // Legs are written after children, and each leg's own children and legs are written
        // recursively too.
        if (atLeastOneChild) {
            for (OrderDetails orderLegDetails : orderLegs) {
                orderLegDetails.writeTo(message);
            }
        }
    }

    public void setTrailStopPrice(Double d) {
        this.trailStopPrice = d;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public Double getAuxPrice() {
        return auxPrice;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public void setAuxPrice(Double d) {
        this.auxPrice = d;
    }

    public Double getDynamicPrice() {
        return dynamicPrice;
    }

    public Boolean getETradeOnly() {
        return eTradeOnly;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The aux params in the store's single-string form.
     */
    public String getAuxParamsString() {
        return auxParams.asString();
    }

    public boolean isDeferSend() {
        return deferSend;
    }

    public void addAuxParam(String s) {
        auxParams.add(s);
    }

    public Boolean getFirmQuoteOnly() {
        return firmQuoteOnly;
    }

    public String getRouting() {
        return routing;
    }

    public Integer getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(Integer displaySize) {
        this.displaySize = displaySize;
    }

    public String getExchange() {
        return exchange;
    }

    public Double getLastPrice() {
        return lastPrice;
    }

    public String getVenue() {
        return venue;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    /**
     * The primitive argument is boxed, so confirmed can only become non-null through this setter.
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    // The getters below are the names OrderFieldMappings reads, each over the field that holds
    // the value of the tag it fills.
    public Double getOrderPrice() {
        return limitPrice;
    }

    public Boolean getShortSale() {
        return shortSale;
    }

    public Long getOrderQuantity() {
        return quantity;
    }

    public void setOrderQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public String getAlgoStrategy() {
        return algoStrategy;
    }

    public Double getAvgFillPrice() {
        return lastPrice;
    }

    public Boolean getOverrideConstraints() {
        return outsideRth;
    }

    public Character getOptionAccount() {
        return exemptCode;
    }

    public String getExpiryDate() {
        return parentOrderId;
    }

    public Boolean getOutsideRthFlag() {
        return modifyChildren;
    }

    public String getOpenCloseFlag() {
        return openClose;
    }

    public void setOpenClose(String openClose) {
        this.openClose = openClose;
    }

    public String getTimeInForce() {
        return decisionMaker;
    }

    public Boolean getHiddenFlag() {
        return hidden;
    }

    public void setETradeOnly(Boolean eTradeOnly) {
        this.eTradeOnly = eTradeOnly;
    }
}
