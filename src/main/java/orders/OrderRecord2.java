/*
 * Wraps the server message of one live order (the source BaseRequest) as a data record keyed by
 * its ORDER_ID. Typed getters expose the message's fields, and a few setters write back into the
 * same message. Most getters read one tag through AccountFields and return null when it is absent;
 * a few apply defaults or derive display values such as halted status, the working price or the
 * display name. The parent id is the only value copied out of the message: it is read at
 * construction and again by updateState, and copyFrom merges it with the key from a newer record.
 * Equality and hashing go by the key.
 */
package orders;

import app.contract.ConidExchange;
import control.ContractFormatter;
import control.Control;
import control.OrderSide;
import control.Record;
import fields.AccountFields;
import messages.BaseRequest;
import localization.ContractStrings;
import util.StringUtils;
import utils.BaseDataRecord;
import utils.LogUtils;
import utils.TextUtils;

public class OrderRecord2 extends BaseDataRecord {

    /**
     * Filled lazily by getDisplayName and then kept, even if the source message changes later.
     */
    public String displayName;

    /**
     * Cached copy of PARENT_ID; null for a null source, and refreshed only by updateState and
     * copyFrom.
     */
    public Long parentId;

    public OrderRecord2(BaseRequest source) {
        super(source);
        BaseRequest request = this.source;
        parentId = request != null ? parseNumericKey(AccountFields.PARENT_ID.getString(request)) : null;
    }

    public String getRoutingCode() {
        return AccountFields.ROUTING_CODE.getString( source );
    }

    public String getTimeInForce() {
        return AccountFields.TIME_IN_FORCE.getString( source );
    }

    public void setTimeInForce( String newValue ) {
        source.setField( AccountFields.TIME_IN_FORCE.of( newValue ) );
    }

    public boolean isExitStrategyToolAvailable() {
        // A missing flag counts as available.
        return LogUtils.boolOrDefault( AccountFields.EXIT_STRATEGY_TOOL_AVAILABILITY.getValue(source),true );
    }

    public String getProductClass() {
        // Record.forcePaxosProductClass overrides the message value for every order.
        return Record.forcePaxosProductClass ? "PaXoS" : AccountFields.PRODUCT_CLASS.getString( source );
    }

    public String getForegroundColor() {
        return AccountFields.FG_COLOR.getString( source );
    }

    public String getSecondaryLabel() {
        return AccountFields.SECONDARY_LABEL.getString( source );
    }

    public String getValueAt(int index) {
        BaseRequest request = this.source;
        // Tolerates a record without a source by returning null.
        return request != null ? request.getValueAt( index ) : null;
    }

    public String getDisplayContract() {
        // The conid comes from CONIDEX when present; otherwise null is passed along with the
        // listing exchange.
        return ContractFormatter.format( getConidexContract() != null ? getConidexContract().getConid() : null, getListingExchange() );
    }

    public boolean isHalted() {
        // A missing value counts as 0. Zero and the largest long are treated as not set; otherwise
        // bit 0 decides, so 3 is halted and 2 is not.
        Long haltedContract = AccountFields.HALTED_CONTRACT.getValue(source);
        long haltedContractValue = haltedContract != null ? haltedContract : 0L;
        return !LogUtils.isZeroOrMaxLong( haltedContractValue ) && (( haltedContractValue & 1 ) != 0);
    }

    public String getExchangeCode() {
        return AccountFields.EXCHANGE_CODE.getString( source );
    }

    public String getCurrency() {
        return AccountFields.CURRENCY.getString( source );
    }

    public boolean isLive() {
        // A missing LIVE value counts as live, while a missing event-trading flag below counts as
        // false.
        return LogUtils.boolOrDefault(AccountFields.LIVE.getValue(source),true);
    }

    @Override
    public Long extractKey(BaseRequest baseRequest) {
        // The key comes from ORDER_ID, and getId, equals and hashCode all rely on it.
        return AccountFields.ORDER_ID.getValue( baseRequest );
    }

    public boolean hasParentId() {
        return parentId != null;
    }

    public boolean isEventTrading() {
        return LogUtils.boolOrDefault(AccountFields.IS_EVENT_TRADING.getValue(source),false);
    }

    public boolean isValidSide() {
        return OrderSide.fromCode(getSide()).isValid();
    }

    public String getLastPrice() {
        String lastPrice = AccountFields.LAST_PRICE.getString( source );
        // Only a halted order with a blank last price shows the localized halted text; otherwise
        // the raw value, possibly null, is returned.
        return isHalted() && StringUtils.isBlank( lastPrice ) ? ContractStrings.getString( ContractStrings.HALTED ) : lastPrice;
    }

    public String getListingExchange() {
        return AccountFields.LISTING_EXCHANGE.getString( source );
    }

    public String getMarketDataAvailability() {
        return AccountFields.MARKET_DATA_AVAILABILITY.getString(source);
    }

    public String getOcoGroupName() {
        String result = AccountFields.OCO_GROUP_NAME.getString( source );
        // Every "oco-" in the name is removed, so "oco-12" becomes "12"; a missing name stays
        // null.
        return result == null ? null : result.replace("oco-", "");
    }

    public String getDescription() {
        return AccountFields.DESCRIPTION.getString( source );
    }

    /** The price the order works at, as sent: the stop price of a stop or market-if-touched order, else the limit price (as the chart draws its line). */
    public String getPriceStr() {
        OrderTypeToken type = OrderTypeToken.findByCode(getOrderType());
        return (type == OrderTypeToken.STOP || type == OrderTypeToken.MARKET_IF_TOUCHED ? AccountFields.STOP_PRICE : AccountFields.LIMIT_PRICE).getString( source );
    }

    public String getOrderDetailsShort() {
        return AccountFields.ORDER_DETAILS_SHORT.getString( source );
    }

    public OrderDetails2 getOrderDetails() {
        return null;
    }

    public String getOrderStatus() {
        return AccountFields.ORDER_STATUS.getString( source );
    }

    public String getOrderSubtype() {
        return AccountFields.ORDER_SUBTYPE.getString( source );
    }

    public String getOrderTime() {
        return AccountFields.ORDER_TIME.getString( source );
    }

    public String getOrderType() {
        return AccountFields.ORDER_TYPE.getString( source );
    }

    public void setOrderType( String newValue ) {
        source.setField( AccountFields.ORDER_TYPE.of( newValue ) );
    }

    @Override
    public void copyFrom(BaseDataRecord baseDataRecord) {
        OrderRecord2 derivedDataRecord = (OrderRecord2) baseDataRecord;

        Long newParentId = derivedDataRecord.parentId;
        if (newParentId != null) this.parentId = newParentId;

        setNumericKey( baseDataRecord.getNumericKey() );
    }

    public Long getParentId() {
        return parentId;
    }

    /** The order id: the record's key (ORDER_ID of the source message). */
    public Long getId() {
        // The cast relies on extractKey producing a Long.
        return (Long) getKey();
    }

    public int getPriceRenderingHint() {
        return AccountFields.PRICE_RENDERING_HINT.getInt( source );
    }

    @Override
    public boolean equals(Object o) {
        // Compares keys only, so a record and its updated copy are equal; getKey must not return
        // null here, as in hashCode.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderRecord2 that = (OrderRecord2) o;
        return getKey().equals( that.getKey() );
    }

    public String getOrderDestination() {
        return AccountFields.ORDER_DESTINATION.getString( source );
    }

    public void setOrderDestination( String newValue ) {
        source.setField( AccountFields.ORDER_DESTINATION.of( newValue ) );
    }

    @Override
    public Long createKey() {
        return StringUtils.emptyLong();
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    public String getSecurityType() {
        return AccountFields.SECURITY_TYPE.getString( source );
    }

    public String getDescription0() {
        return AccountFields.DESCRIPTION0.getString( source );
    }

    public String getOrderCategory() {
        return AccountFields.ORDER_CATEGORY.getString( source );
    }

    public String getAskPrice() {
        return AccountFields.ASK_PRICE.getString( source );
    }

    public Character getSide() {
        return AccountFields.SIDE.getValue( source );
    }

    public String getAvgPrice() {
        return AccountFields.AVG_PRICE.getString( source );
    }

    public void setSide( Character newValue ) {
        source.setField( AccountFields.SIDE.of( newValue ) );
    }

    public String getBgColor() {
        return AccountFields.BG_COLOR.getString( source );
    }

    public Number getSize() {
        // Size is read from the PERIOD tag, the same tag the size column in OrderColumns
        // registers.
        return AccountFields.PERIOD.getValue( source );
    }

    public String getBidPrice() {
        return AccountFields.BID_PRICE.getString( source );
    }

    public String getMfundBuyLegSymbol() {
        return AccountFields.MFUND_BUY_LEG_SYMBOL.getString(source);
    }

    public Number getQuantityLimit() {
        return AccountFields.QUANTITY_LIMIT.getValue( source );
    }

    public String getSymbol() {
        return AccountFields.SYMBOL.getString( source );
    }

    public String getCompany() {
        return AccountFields.COMPANY.getString( source );
    }

    /** The account the order is in. */
    public String getAccount() {
        return AccountFields.ACCOUNT.getString( source );
    }

    public int getLastPriceRaw() {
        Integer lastPriceRawValue = AccountFields.LAST_PRICE_RAW.getValue( source );
        // A missing raw last price reads as 0.
        return lastPriceRawValue != null ? lastPriceRawValue : 0;
    }

    public String getConidex() {
        return AccountFields.CONIDEX.getString( source );
    }

    public String getDisplayName() {
        // Computed only while no name is cached and no PIN is required; while a PIN is required
        // the name stays as it is, possibly null. It is built by TextUtils.orDefault from the
        // security type and DESCRIPTION1.
        if (StringUtils.isBlank( displayName ) && !Control.getInstance().pinRequired().isEnabled()) {
            displayName = TextUtils.orDefault( getSecurityType(), AccountFields.DESCRIPTION1.getString( source ) );
        }
        return displayName;
    }

    public ConidExchange getConidexContract() {
        String conidex = AccountFields.CONIDEX.getString( source );
        // A blank or missing CONIDEX gives null instead of a ConidExchange.
        return StringUtils.isBlank( conidex ) ? null : new ConidExchange(conidex);
    }

    public String getCryptoProductType() {
        // Record.forcePaxosCryptoType overrides the message value, in the same way as the product
        // class override.
        return Record.forcePaxosCryptoType ? "CRYPTO_PAXOS" : AccountFields.CRYPTO_PRODUCT_TYPE.getString( source );
    }

    public String getDescription1() {
        return AccountFields.DESCRIPTION1.getString( source );
    }

    public String getDescription2() {
        return AccountFields.DESCRIPTION2.getString( source );
    }

    public String getDescription3() {
        return AccountFields.DESCRIPTION3.getString( source );
    }

    public String getDescription4() {
        return AccountFields.DESCRIPTION4.getString( source );
    }

    public String getContractSortKey() {
        return AccountFields.CONTRACT_SORT_KEY.getString( source );
    }

    public Number getCumFill() {
        return AccountFields.CUM_FILL.getValue( source );
    }

    public String getOrderTag() {
        return AccountFields.ORDER_TAG.getString( source );
    }

    // Short names the order ticket (BaseOrderEditFragment, OrderUtils) uses for the fields above.

    public Character side() {
        return getSide();
    }

    public Long orderId() {
        return getId();
    }

    public String marketDataAvailability() {
        return getMarketDataAvailability();
    }

    public String conidEx() {
        return getConidex();
    }

    public String symbol() {
        return getSymbol();
    }

    public String secType() {
        return getSecurityType();
    }

    public String companyName() {
        return getCompany();
    }

    public String exchange() {
        return getExchangeCode();
    }

    public String expiry() {
        return AccountFields.EXPIRY.getString( source );
    }

    public String strike() {
        return AccountFields.STRIKES.getString( source );
    }

    public String right() {
        return AccountFields.RIGHTS.getString( source );
    }

    /** The contract's multiplier, from its market data record (null while that record has none). */
    public String multiplier() {
        String conidEx = getConidex();
        // Without a CONIDEX, the market data lookup is skipped.
        control.Record record = conidEx != null ? control.Control.getInstance().getRecordForCode(conidEx) : null;
        return record != null ? record.multiplier() : null;
    }

    /** The order's size (shares/contracts). */
    public Number quantity() {
        return getSize();
    }

    /** The size as the server displays it (e.g. for fractional or special sizes). */
    public String quantityText() {
        return AccountFields.DISPLAY_SIZE.getString( source );
    }

    /** The cash amount of a cash-quantity order, null for a size order. */
    public Number cashQuantity() {
        return AccountFields.CASH_QUANTITY_VALUE.getValue( source );
    }

    public String cashCurrency() {
        return getCurrency();
    }

    /**
     * An order column's text as the server sends it: under 10000 + the column's field id
     * (FieldIds), as market-data values are (MarketDataMessage.VALUE_TAG_BASE).
     */
    private String columnText(int fieldId) {
        // A null source gives null without any lookup.
        return source != null ? source.getFieldValue(String.valueOf(marketdata.MarketDataMessage.VALUE_TAG_BASE + fieldId)) : null;
    }

    /** The status as shown (the Status column); null when not sent. */
    public String getStatusText() {
        return columnText(fields.FieldIds.STATUS);
    }

    /** The order type as shown (e.g. "Limit"); null when not sent. */
    public String getOrderTypeText() {
        return columnText(fields.FieldIds.ORDER_TYPE_DESCRIPTION);
    }

    /** The order is held at an external position holder (the holder's name is sent). */
    public boolean isExternalPosition() {
        return StringUtils.isNotEmpty(columnText(fields.FieldIds.EXT_POS_HOLDER));
    }

    /** The name of the external position holder; null when none. */
    public String getExternalPositionHolder() {
        return columnText(fields.FieldIds.EXT_POS_HOLDER);
    }

    /** The server marks the order special (specialOrderTag set, not "0"/"N"/"false"). */
    public boolean isSpecial() {
        String flag = AccountFields.specialOrderTag.getString(source);
        // For example, "Y" or "1" count as special, while "n", "FALSE" and an empty value do not.
        return StringUtils.isNotEmpty(flag) && !"0".equals(flag) && !"N".equalsIgnoreCase(flag) && !"false".equalsIgnoreCase(flag);
    }

    /** The description of a combination order's legs; null when not sent. */
    public String getLegsDescription() {
        return AccountFields.LEGS.getString(source);
    }

    /** Takes the values kept from the message (the parent id) again from the current message. */
    public void updateState() {
        BaseRequest request = this.source;
        // Same read as the constructor; call it after the source message changes so that
        // hasParentId and getParentId reflect the new value.
        parentId = request != null ? parseNumericKey(AccountFields.PARENT_ID.getString(request)) : null;
    }

    /** The one-cancels-all group the order belongs to; null when none. */
    public String getOcaGroup() {
        return getOcoGroupName();
    }

    public String getExtPosText() {
        return getExternalPositionHolder();
    }

    public Number getFilled() {
        return getCumFill();
    }

    public Number getQuantity() {
        return quantity();
    }

    /** The last price shown beside the order's fill: LAST_PRICE of the order message, the one field its caller ChildOrderTable asks (FieldIds.LAST). */
    public String getLastFillPrice() {
        // Unlike getLastPrice, no halted text is substituted here.
        return AccountFields.LAST_PRICE.getString(source);
    }
}
