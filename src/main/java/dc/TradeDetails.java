package dc;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One execution (trade) as a trades reply carries it: a JSON object in the reply's JSON_DATA
 * (wire-format rule for the trades request), keyed by the names of the getters below ("execId",
 * "side", "size", "price", ...); column values are under "fields", keyed by field id. Two trades are
 * the same trade when their ids (execution ids) are equal; a later report of a trade updates the
 * values it carries ({@link #update}).
 */
public class TradeDetails {
    private final JSONObject m_json;

    public TradeDetails(JSONObject json) {
        m_json = json != null ? json : new JSONObject();
    }

    /** Takes over each value the newer report of the same trade carries. */
    public void update(TradeDetails newer) {
        if (newer == null || newer == this) {
            return;
        }
        Iterator<String> keys = newer.m_json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                m_json.put(key, newer.m_json.get(key));
            } catch (JSONException e) {
                // a key taken from the other object always has a value
            }
        }
    }

    private String text(String key) {
        Object v = m_json.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    private Double number(String key) {
        String v = text(key);
        if (v == null) {
            return null;
        }
        try {
            return Double.valueOf(v.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean flag(String key) {
        String v = text(key);
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v));
    }

    /** The value of a table column's field, or null. */
    public String getFieldValue(int field) {
        JSONObject fields = m_json.optJSONObject("fields");
        if (fields == null) {
            return null;
        }
        Object v = fields.opt(String.valueOf(field));
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    // identity

    public String getId() { return getExecId(); }
    public String getExecId() { return text("execId"); }
    public String getTradeId() { return getExecId(); }
    public String getExchOrderId() { return text("exchOrderId"); }
    public String getOrderId() { return text("orderId"); }

    /** The id of the order the trade filled, or null when the trade has none. */
    public Long getOrder() {
        Double v = number("orderId");
        return v != null ? Long.valueOf(v.longValue()) : null;
    }

    public String getOrderRef() { return text("orderRef"); }
    public String getRecurringOrderId() { return text("recurringOrderId"); }
    public String getCqeKey() { return text("cqeKey"); }

    /** Has an id and a side: a real execution, not a placeholder row. */
    public boolean isValid() {
        return getId() != null && getSide() != null;
    }

    public boolean isPending() { return flag("pending"); }
    /** The trade closed a position by liquidation (the broker's, not the user's order). */
    public boolean isLiquidation() { return flag("liquidation"); }

    /** A valid trade that is not pending any more. */
    public boolean isActive() {
        return isValid() && !isPending();
    }

    // side and sizes

    public Character getSide() {
        String v = text("side");
        return v == null || v.isEmpty() ? null : Character.valueOf(v.charAt(0));
    }

    public Character getSideCode() { return getSide(); }
    public String getAction() { return text("action"); }
    public String getSize() { return text("size"); }
    public String getQuantity() { return getSize(); }
    public String getTotalSize() { return text("totalSize"); }
    public String getTotalQuantity() { return getTotalSize(); }
    public String getPositionSize() { return text("positionSize"); }
    public String getPrice() { return text("price"); }
    public String getAvgPrice() { return text("avgPrice"); }

    // money

    public String getCurrency() { return text("currency"); }
    public Double getCommission() { return number("commission"); }
    /** The commission (see OrderTextFormat.formatBid). */
    public Double getBid() { return getCommission(); }
    /** The net amount (see OrderTextFormat.formatAsk). */
    public Double getAsk() { return number("netAmount"); }
    /** The realized P&amp;L (see OrderTextFormat.formatLast). */
    public Double getLast() { return number("realizedPnl"); }
    public Double getVat() { return number("vat"); }
    public Double getTransactionFee() { return number("transactionFee"); }
    public Double getTotalToPay() { return number("totalToPay"); }
    /** The commission value is a regulatory fee. */
    public boolean isRegulatoryFee() { return flag("regulatoryFee"); }
    public boolean isTaxEligible() { return flag("taxEligible"); }
    public boolean hasRecurringInvestment() {
        String id = getRecurringOrderId();
        return id != null && !id.isEmpty();
    }

    // time

    public String getTradeTime() { return text("tradeTime"); }
    public String getTime() { return getTradeTime(); }
    public String getDateText() { return getTradeTime(); }
    public String getTradeDate() { return text("tradeDate"); }

    // account

    public String getAccount() { return text("account"); }
    public String getTradeAccount() {
        String v = text("tradeAccount");
        return v != null ? v : getAccount();
    }
    public String getExternalPositionHolder() { return text("externalPositionHolder"); }

    // contract

    public String getConidExchange() { return text("conidEx"); }
    public String getConidEx() { return getConidExchange(); }
    public String getContractCode() { return getConidExchange(); }
    public String getSymbol() { return text("symbol"); }
    public String getLocalSymbol() { return text("localSymbol"); }
    public String getCryptoSymbol() { return text("cryptoSymbol"); }
    public String getSecType() { return text("secType"); }
    public String getSecTypeCode() { return getSecType(); }
    public String getExchange() { return text("exchange"); }
    public String getExpiry() { return text("expiry"); }
    public String getName() { return text("name"); }
    public String getCompanyName() { return text("companyName"); }
    public String getDescription() { return text("description"); }
    public String getSecondaryDescription() { return text("secondaryDescription"); }
    public String getContractDescription() { return text("contractDescription"); }
    public String getOrderDescription() { return text("orderDescription"); }
    public String getLegsDescription() { return text("legsDescription"); }
    public String getExtraInfo() { return text("extraInfo"); }
    public String getAdditionalInfo() { return text("additionalInfo"); }
    public String getSuffix() { return text("suffix"); }
    public String getAltSuffix() { return text("altSuffix"); }
    /** The contract-clarification domain of the trade's contract, or null. */
    public String getDomain() { return text("domain"); }

    // what the details screen may offer

    public boolean canClosePosition() { return flag("canClosePosition"); }
    public boolean allowsOrderActions() { return flag("allowsOrderActions"); }
    public boolean allowsExitStrategy() { return flag("allowsExitStrategy"); }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TradeDetails)) {
            return false;
        }
        String id = getId();
        return id != null && id.equals(((TradeDetails) o).getId());
    }

    @Override
    public int hashCode() {
        String id = getId();
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TradeDetails" + m_json;
    }
}
