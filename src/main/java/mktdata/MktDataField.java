package mktdata;

import fields.FieldIds;

/**
 * The market data fields a price panel asks for, by name: the record field ids (FieldIds) they
 * arrive under. The price rule is the contract's minimum tick (Record.getPriceFormat reads it).
 */
public final class MktDataField {
    public static final int LAST_PRICE = FieldIds.LAST_PRICE;
    public static final int CHANGE = FieldIds.CHANGE;
    public static final int CHANGE_PERCENT = FieldIds.CHANGE_PERCENT;
    public static final int CLOSE_PRICE = FieldIds.CLOSE_PRICE;
    public static final int BID = FieldIds.BID;
    public static final int ASK = FieldIds.ASK;
    public static final int BID_SIZE = FieldIds.BID_SIZE;
    public static final int ASK_SIZE = FieldIds.ASK_SIZE;
    public static final int SYMBOL = FieldIds.SYMBOL;
    public static final int SEC_TYPE = FieldIds.SEC_TYPE;
    public static final int COMPANY_NAME = FieldIds.COMPANY_NAME;
    public static final int CONTRACT_DESCRIPTION = FieldIds.CONTRACT_DESCRIPTION;
    public static final int PRICE_RULE = FieldIds.MIN_TICK;
    public static final int MARKET_DATA_AVAILABILITY = FieldIds.MARKET_DATA_AVAILABILITY;

    private MktDataField() {
    }
}
