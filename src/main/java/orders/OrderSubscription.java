/*
 * Holds one order's latest OrderRecord and reads typed values from it through AccountFields tags.
 * It also manages a live status subscription through Control. subscribeWithOptions stores a
 * listener and calls requestStatus, which cancels any outstanding subscription and keeps the new
 * id. Accepted status replies merge earlier fields into the new record, may adopt a changed order
 * id, refresh the parsed algorithm attributes, replace order, and then call the listener's
 * onFinish. unsubscribe clears the listener, sends a request with a null order id, and cancels
 * that request at once. Each getter reads order, which stays null until the first reply is
 * accepted.
 */
package orders;

import cylerel.shared.activity.orders.OrderRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import control.Control;
import fields.AccountFields;
import fields.SharedPair;
import util.StringUtils;
import utils.LogUtils;
import utils.TextUtils;

public class OrderSubscription implements OrderRequest
{
    /**
     * Starts as the constructor argument, but an accepted status reply carrying a different order
     * id replaces it.
     */
    public Long orderIdValue;
    /**
     * Holds what Control.sendOrderRequestLong returned; cancelSubscription sends it back through
     * sendSymbol and nulls it.
     */
    public String subscriptionId; // set and reset
    /**
     * Null until a status reply is accepted; each later accepted record replaces it after taking
     * over its missing fields.
     */
    public OrderRecord order; // latest known data
    public OrderDataListener listener;
    /**
     * Replaced only when a new record yields a non-null parse, so it keeps the last non-empty
     * attribute set.
     */
    public Map attributes;
    /**
     * The last resort in getPriceOrFallback, used when both the limit and the stop price are
     * empty.
     */
    public String fallbackStatus;


    public OrderSubscription(Long orderId){
        this.orderIdValue = orderId;
    }

    public String getOrderCurrency() {
        return AccountFields.orderCurrencyTag.getString(order);
    }

    public String getDecisionMaker() { return AccountFields.decisionMakerTag.getString(order); }

    public Double getDisplay() {
        return LogUtils.toDouble(AccountFields.displayTag.getValue(order));
    }

    public String getEndTime() {
        return AccountFields.endTimeTag.getString(order);
    }

    public String getExitStrategyChartDescription() {
        return AccountFields.exitStrategyChartDescriptionTag.getString(order);
    }

    /**
     * A missing value defaults to true here; isEventTrading defaults to false and
     * isAllowDuplicateOpposite to true.
     */
    public boolean isExitStrategyToolAvailable(){
        final Boolean result = AccountFields.exitStrategyToolAvailabilityTag.getValue(order);
        return LogUtils.boolOrDefault(result, true);
    }

    public String getFgColor(){
        return AccountFields.fgColorTag.getString(order);
    }

    public String getEditableFields(){
        return AccountFields.editableFieldsTag.getString(order);
    }

    public Map getAttributes() {
        return attributes;
    }

    public final Map parseAlgoAttributes(OrderRecord order){
        final String attribStr = AccountFields.algoAttributesTag.getString(order);
        if (StringUtils.isNotEmpty(attribStr)){
            String[] kvp = attribStr.split("\u001e");
            if (kvp.length>0) {
                final Map result = new LinkedHashMap();
                for (String s : kvp) {
                    final String[] nvp = s.split("\u001d");
                    final String value = nvp.length>1 ? nvp[1] : "";
                    result.put(nvp[0], value);
                }
                return result;
            }
        }
        return null;
    }


    /**
     * Sums size and cumulative fill, treating a null as 0. For example, size 100 and cumFill 40
     * give 140.0. The size is taken from cash quantity when that is present.
     */
    public double getTotalQuantity() {
        Number size = getSize();
        Number cumFill = getCumFill();
        double result = 0;
        if(size != null) {
            result += size.doubleValue();
        }
            if(cumFill != null) {
                result += cumFill.doubleValue();
            }
            return result;

    }

    /**
     * Uses the cash total when a cash quantity exists, otherwise the share total.
     */
    public Number getTotalAmount() {
        final boolean isCash = hasCashQuantity();
        return (isCash ? AccountFields.totalCashSizeTag : AccountFields.totalSizeTag).getValue(order);
    }

    @Override
    public String getAccount() {
        return AccountFields.accountTag.getString(order);
    }

    public Double getTrailingAmt(){
        return AccountFields.trailingAmtTag.getValue(order);
    }

    public String getBgColor(){
        return AccountFields.bgColorTag.getString(order);
    }

    public String getTrailingAmtUnit(){
        return AccountFields.trailingAmtUnitTag.getString(order);
    }

    public Boolean getCannotCancel(){
        return AccountFields.cannotCancelTag.getValue(order);
    }

    public Boolean getHasManualOrderTimeUi(){
        return AccountFields.hasManualOrderTimeUiTag.getValue(order);
    }

    public boolean isEventTrading(){
        final Boolean result = AccountFields.isEventTradingTag.getValue(order);
        return LogUtils.boolOrDefault(result, false);
    }

    public Boolean getNotEditable()
    {
        return AccountFields.notEditableTag.getValue(order);
    }

    public Boolean getOutsideRth(){
        return AccountFields.outsideRthTag.getValue(order);
    }

    public Boolean getUsePriceManagementAlgo(){
        return AccountFields.usePriceManagementAlgoTag.getValue(order);
    }


    public String getLimit(){
        return AccountFields.limitTag.getString(order);
    }

    public Double getLmtPriceOffset(){
        return AccountFields.lmtPriceOffsetTag.getValue(order);
    }

    public String getExtraInfo()
    {
        return AccountFields.extraInfoTag.getString(order);
    }

    public Long getManualOrderTime(){
        return AccountFields.manualOrderTimeTag.getValue(order);
    }

    /** A status request is outstanding (subscriptionId set). */
    public boolean isPending() {
        return subscriptionId != null;
    }

    public boolean hasOrder(){
        return order!=null;
    }
    public String getMuniComplianceStr(){
        return AccountFields.muniComplianceStrTag.getString(order);
    }

    public Double getOffsetAmt(){
        return AccountFields.offsetAmtTag.getValue(order);
    }

    public Double getOffsetPct(){
        return AccountFields.offsetPctTag.getValue(order);
    }

    public Character getOptionAcct() {
        return AccountFields.optionAcctTag.getValue(order);
    }

    public Boolean getOrderActive(){
        return AccountFields.orderActiveTag.getValue(order);
    }

    @Override
    public Long orderId() {
        return orderIdValue;
    }

    @Override
    public String getSecurityType() {
        return AccountFields.securityTypeTag.getString(order);
    }

    public String getAvailChartPeriods(){
        return AccountFields.availChartPeriodsTag.getString(order);
    }

    public String getOrderDescription()
    {
        return AccountFields.orderDescriptionTag.getString(order);
    }

    public String getOrderDescriptionWithContract()
    {
        return AccountFields.orderDescriptionWithContractTag.getString(order);
    }

    public String getOrderJsonPayload()
    {
        return AccountFields.orderJsonPayloadTag.getString(order);
    }

    public String getOrderOrigin(){
        return AccountFields.orderOriginTag.getString(order);
    }

    public String getOrdStatus() {
        return AccountFields.ordStatusTag.getString(order);
    }

    public String getOrdStatusDescription() {
        return AccountFields.ordStatusDescriptionTag.getString(order);
    }

    @Override
    public Character side() {
        return AccountFields.sideTag.getValue(order);
    }

    @Override
    public String getType() {
        return AccountFields.typeTag.getString(order);
    }

    /** The order's text as the order list shows it (its description). */
    public String getDisplayText() {
        return getOrderDescription();
    }

    /** The currency the order's prices are in. */
    public String getPriceSymbol() {
        return getOrderCurrency();
    }

    /** The side as text (its letter), null while unknown. */
    public String getOrderSide() {
        Character side = side();
        return side != null ? String.valueOf(side) : null;
    }

    /** The order was made from the default order settings (DEFAULT_ORDER_FIELD "1"/"true"/"Y"). */
    public Boolean isDefault() {
        String value = AccountFields.DEFAULT_ORDER_FIELD.getString(order);
        return value == null ? null : "1".equals(value) || "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value);
    }

    /** Where the order is routed (its routing code). */
    public String getRoute() {
        return AccountFields.ROUTING_CODE.getString(order);
    }

    public String getOrderSubtype() {
        return AccountFields.orderSubtypeTag.getString(order);
    }

    public String getParentOrderId(){
        return AccountFields.parentOrderIdTag.getString(order);
    }

    @Override
    public boolean hasCashQuantity() {
        return AccountFields.cashQuantityTag.getValue(order) != null;
    }

    /**
     * Tries the limit, then the stop price, then fallbackStatus, treating an empty string as
     * missing. For example, an empty limit and stop "12.5" give "12.5".
     */
    @Override
    public String getPriceOrFallback() {
        String result = getLimit();
        if (StringUtils.isEmpty(result)) {
            result = getStopPrice();
        }
        if (StringUtils.isEmpty(result)) {
            result = fallbackStatus;
        }
        return result;
    }

    /**
     * Reports the filled amount unless it is null or zero; then it reports the total. For example,
     * cumFill 0 with a total of 500 gives 500.
     */
    @Override
    public Number getQuantity(){
        final Number qty = getCumFill();
        return qty == null || qty.doubleValue() ==0 ? getTotalAmount() : qty;
    }

    public String getLimitText(){
        return AccountFields.limitTag.getString(order);
    }

    @Override
    public void setFallbackStatus(String value) {
        fallbackStatus=value;
    }

    @Override
    public String getTif() {
        return AccountFields.tifTag.getString(order);
    }

    /**
     * Does nothing when no subscription is held, so a second call sends nothing.
     */
    public void cancelSubscription() {
        if( subscriptionId != null) {
            Control.getInstance().sendSymbol(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Cancelling first means the object holds at most one subscription id at a time.
     */
    public final void requestStatus(Long orderId, boolean single, long forCuid, final OrderStatusCallback callback) {
        cancelSubscription();
        subscriptionId = Control.getInstance().sendOrderRequestLong(orderId, single, forCuid, callback);
    }

    public Number getSize() {
        return (hasCashQuantity() ? AccountFields.cashQuantityTag : AccountFields.sizeTag).getValue(order);
    }

    public String getSizeAndFills(){
        return AccountFields.sizeAndFillsTag.getString(order);
    }

    public String getStartTime(){
        return AccountFields.startTimeTag.getString(order);
    }

    public String getStopPrice() {
        return AccountFields.stopTag.getString(order);
    }

    /**
     * Subscribes as a single request with -1 as the source order id.
     */
    public void subscribe(OrderDataListener listener) {
        subscribeWithOptions(listener, true, -1);
    }

    public String getAlgoStrategy()
    {
        return AccountFields.algoStrategyTag.getString(order);
    }

    /**
     * The listener is stored before the request goes out. Every callback reads it again through
     * getListener, so once unsubscribe nulls it, the callbacks of earlier requests stop calling
     * it.
     */
    public void subscribeWithOptions(OrderDataListener listener, boolean single, long srcOrderId) {
            this.listener = listener;
            requestStatus(orderIdValue, single, srcOrderId, new OrderStatusCallback() {

                @Override
                public void onFail(String message) {
                    // The subscription is cancelled before the listener check, so a failure ends
                    // it even when no one listens.
                    cancelSubscription();
                    final OrderDataListener oListener = getListener(OrderSubscription.this);
                    if (oListener == null) {
                        return;
                    }
                    LogUtils.logError("requestOrderStatus.fail: " + message);
                    oListener.onError(message);
                }

                @Override
                public void onTimeout() {
                    // A timeout also ends the subscription, but it is reported as onComplete
                    // rather than as an error.
                    cancelSubscription();
                    final OrderDataListener oListener = getListener(OrderSubscription.this);
                    if (oListener == null) {
                        return;
                    }
                    oListener.onComplete();
                }

                @Override
                public void onUpdate(Map metaData, Long seqId, Long refId, String internalId) {
                    final OrderDataListener oListener = getListener(OrderSubscription.this);
                    if (oListener != null) {
                        oListener.onResult(metaData, seqId, refId, internalId);
                    }
                }

                @Override
                public void onStatus(OrderRecord record) {
                    final OrderDataListener oListener = getListener(OrderSubscription.this);
                    if (oListener == null) {
                        return;
                    }
                    if (LogUtils.isExtLogEnabled()) {
                        LogUtils.logInfo(TextUtils.concat("requestOrderStatus.OK: ", record));
                    }
                    // A cancel counts only when an earlier record exists.
                    final boolean cancelled = getOrder(OrderSubscription.this) != null && record.isCancelled();
                    boolean loaded = false;
                    // For a non-cancel update on top of earlier data, every key the new record
                    // lacks is copied from the old one. For example, old {limit, symbol} plus new
                    // {status} becomes {status, limit, symbol}.
                    if (getOrder(OrderSubscription.this) != null && !record.isCancelled()) {
                        // keep previously known fields that the update does not carry
                        for (SharedPair pair : (List<SharedPair>) (List) getOrder(OrderSubscription.this).getItems()) {
                            if (record.getField(pair.getKey()) == null) {
                                record.addField(pair);
                            }
                        }
                        loaded = true;
                    }
                    // A first reply without a conidex is ignored, so neither order nor onFinish is
                    // touched until a reply carries one.
                    if (cancelled || loaded || record.hasConidex()) {
                        final Long isnOrderId = AccountFields.orderIdTag.getValue(record);
                        if (isnOrderId != null) {
                            // When the reply's id differs, it is logged and adopted, and both this
                            // object and the callback's orderId() then return the new id.
                            if (!StringUtils.equals(getOrderIdValue(OrderSubscription.this), isnOrderId)) {
                                LogUtils.logWarning("onOrderStatus: orderId changed " + getOrderIdValue(OrderSubscription.this) + " -> " + isnOrderId);
                                setOrderIdValue(OrderSubscription.this, isnOrderId);
                            }
                        }
                        // Attributes are parsed from the new record before it replaces order.
                        applyOrder(OrderSubscription.this, record);
                        setOrder(OrderSubscription.this, record);
                        oListener.onFinish();
                    }
                }

                @Override
                public Long orderId() {
                    return getOrderIdValue(OrderSubscription.this);
                }
            });

    }

    public String getAlgoStrategyParams()
    {
        return AccountFields.algoStrategyParamsTag.getString(order);
    }

    public String getSymbol() {
        return AccountFields.symbolTag.getString(order);
    }

    public Character getAllocationMethod()
    {
        return AccountFields.allocationMethodTag.getValue(order);
    }

    public String getTifDuration(){
        return AccountFields.tifDurationTag.getString(order);
    }

    public Double getAllocationPercentage()
    {
        return AccountFields.allocationPercentageTag.getValue(order);
    }

    public Number getTotalCashSize()
    {
        return AccountFields.totalCashSizeTag.getValue(order);
    }

    public boolean isAllowDuplicateOpposite(){
        final Boolean result = AccountFields.allowDuplicateOppositeTag.getValue(order);
        return LogUtils.boolOrDefault(result, true);
    }

    public Number getTotalSize()
    {
        return AccountFields.totalSizeTag.getValue(order);
    }

    public Number getCumFill() {
        return AccountFields.cumFillTag.getValue(order);
    }

    public Character getWorkingIndicator(){
        return AccountFields.workingIndicatorTag.getValue(order);
    }

    public Integer getConId() {
       return AccountFields.conIdTag.getValue(order);
    }

    public void unsubscribe() {
        listener = null;
        // The listener is cleared first so that replies to this request and to earlier ones no
        // longer reach it. requestStatus also cancels the previous subscription before sending.
        requestStatus(null, true, -1, new OrderStatusCallback() {
            @Override
            public void onFail(String message) {
                cancelSubscription();
                if (StringUtils.isNotEmpty(message)) {
                    LogUtils.logError("requestOrderStatus.unsubscribe.fail: " + message);
                }
            }
            @Override
            public void onTimeout() {
                cancelSubscription();
                if (LogUtils.isExtLogEnabled()) {
                    LogUtils.logInfo("Fail on timeout on unsubscribe");
                }
            }
            @Override
            public void onUpdate(Map metaData, Long seqId, Long refId, String internalId) {
                final OrderDataListener oListener = getListener(OrderSubscription.this);
                if (oListener != null) {
                    oListener.onResult(metaData, seqId, refId, internalId);
                }
            }
            @Override
            public void onStatus(OrderRecord orderStatus) {
                if (LogUtils.isExtLogEnabled()) {
                    LogUtils.logInfo(TextUtils.concat("requestOrderStatus.unsubscribe.OK: ", orderStatus));
                }
            }
            @Override
            public Long orderId() {
                return getOrderIdValue(OrderSubscription.this);
            }
        });
        // Cancels the id the null-id request just returned, so isPending is false once unsubscribe
        // returns.
        cancelSubscription();
    }

    public String getConidex() {
        return AccountFields.conidexTag.getString(order);
    }

    /**
     * A record with no attribute text leaves the earlier attributes in place.
     */
    public final void updateAttributes(OrderRecord order) {
        final Map attributes = parseAlgoAttributes(order);
        if (attributes != null) {
            this.attributes = attributes;
        }
    }

    /**
     * These static accessors let the anonymous callbacks read and write this subscription's state
     * through OrderSubscription.this.
     */
    public static OrderDataListener getListener(OrderSubscription s) {
        return s.listener;
    }

    public static OrderRecord getOrder(OrderSubscription s) {
        return s.order;
    }

    public static Long getOrderIdValue(OrderSubscription s) {
        return s.orderIdValue;
    }

    public static void setOrder(OrderSubscription s, OrderRecord order) {
        s.order = order;
    }

    public static void setOrderIdValue(OrderSubscription s, Long v) {
        s.orderIdValue = v;
    }

    /**
     * Only the attributes are refreshed here; setOrder stores the record separately.
     */
    public static void applyOrder(OrderSubscription s, OrderRecord order) {
        s.updateAttributes(order);
    }
}
