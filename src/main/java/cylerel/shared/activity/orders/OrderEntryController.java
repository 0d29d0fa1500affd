package cylerel.shared.activity.orders;

import account.Account;
import control.Record;
import orders.OrderTypeToken;

/**
 * What an order ticket starts from, handed to its order logic (BaseOrderSubscriptionLogic): the
 * screen's subscription (host), the listener of the order's results (orderHost) and the view
 * callbacks, plus the ticket's initial values set by the builder methods (record, side, outside
 * RTH, quantity, order type, limit and aux price). Values not given are null.
 */
public class OrderEntryController {
    private final OrderBaseActivity host;
    private final OrderEntryViewListener orderHost;
    private final OrderEntryCallbacks view;
    private Record record;
    private Character side;
    private Boolean rth;
    private String quantity;
    private OrderTypeToken orderType;
    private Double limitPrice;
    private String auxPrice;
    private Boolean ocaEnabled;
    private Boolean ocaSupported;
    private String originId;
    private String accountOverride;
    private boolean closePosition;
    private boolean closeSide;

    public OrderEntryController(OrderBaseActivity host, OrderEntryViewListener orderHost, OrderEntryCallbacks view) {
        this.host = host;
        this.orderHost = orderHost;
        this.view = view;
    }

    public OrderEntryController record(Record record) {
        this.record = record;
        return this;
    }

    public OrderEntryController side(char side) {
        this.side = side;
        return this;
    }

    public OrderEntryController rth(boolean rth) {
        this.rth = rth;
        return this;
    }

    public OrderEntryController quantity(String quantity) {
        this.quantity = quantity;
        return this;
    }

    public OrderEntryController orderType(OrderTypeToken orderType) {
        this.orderType = orderType;
        return this;
    }

    public OrderEntryController limitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
        return this;
    }

    public OrderEntryController auxPrice(String auxPrice) {
        this.auxPrice = auxPrice;
        return this;
    }

    /** One-cancels-another: whether the ticket may group orders (supported) and does (enabled). */
    public OrderEntryController oca(boolean supported, boolean enabled) {
        this.ocaSupported = supported;
        this.ocaEnabled = enabled;
        return this;
    }

    /** The ticket was opened to close a position (and on the closing side): kept with the ticket's start values. */
    public OrderEntryController closePosition(boolean closePosition) {
        this.closePosition = closePosition;
        return this;
    }

    public OrderEntryController closeSide(boolean closeSide) {
        this.closeSide = closeSide;
        return this;
    }

    /** Where the order comes from (the screen that opened the ticket). */
    public OrderEntryController originId(String originId) {
        this.originId = originId;
        return this;
    }

    /** The account the ticket must use instead of the current one. */
    public OrderEntryController accountOverride(String accountOverride) {
        this.accountOverride = accountOverride;
        return this;
    }

    public Boolean getOcaEnabled() {
        return ocaEnabled;
    }

    public Boolean getOcaSupported() {
        return ocaSupported;
    }

    public String getOriginId() {
        return originId;
    }

    public String getAccountOverride() {
        return accountOverride;
    }

    public OrderBaseActivity getHost() {
        return host;
    }

    public OrderEntryViewListener getOrderHost() {
        return orderHost;
    }

    public OrderEntryCallbacks getView() {
        return view;
    }

    public Record getRecord() {
        return record;
    }

    /** The side the ticket opened with (buy/sell char), null: the logic's default side. */
    public Character getDefaultChar() {
        return side;
    }

    public Boolean getRth() {
        return rth;
    }

    public String getQuantity() {
        return quantity;
    }

    public OrderTypeToken getOrderTypeToken() {
        return orderType;
    }

    public Double getLimitPrice() {
        return limitPrice;
    }

    /** The price typed or picked on the ticket replaces the initial limit price. */
    public void setLimitPrice(Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public String getAuxPrice() {
        return auxPrice;
    }

    /** Whether the order's EU cost report is asked for: as the screen supports it. */
    public Boolean getCostReportEnabled() {
        return host.isCostReportSupported();
    }

    /** The account the ticket trades in (the screen's account), null while none is known. */
    public String getAccountId() {
        if (accountOverride != null) {
            return accountOverride;
        }
        Account account = host.getAccount();
        return account != null ? account.accountId() : null;
    }
}
