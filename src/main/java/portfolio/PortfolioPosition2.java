package portfolio;

import org.json.JSONObject;

/**
 * A contract's position in one account partition (allocation), as the portfolio reply carries it:
 * a JSON object (wire-format rule: results in JSON_DATA) with the size, prices, values and P&amp;L
 * already formatted by the server, keyed "position", "allocationId", "account", "title",
 * "bulletColor", "currency", "avgPrice", "marketPrice", "marketValue", "bondMarketValue", "pnl",
 * "latestPnl", "closable", "strategy".
 */
public class PortfolioPosition2 {
    private final JSONObject m_json;

    public PortfolioPosition2(JSONObject json) {
        m_json = json != null ? json : new JSONObject();
    }

    private String text(String key) {
        Object v = m_json.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    /** The value under the key (see PartitionAllocationDataAdapter), or null. */
    public String value(String key) { return text(key); }

    /** The position size as the server formats it. */
    public String position() { return text("position"); }
    public String getPositionText() { return position(); }
    /** The id of the partition (allocation) the position belongs to. */
    public String allocationId() { return text("allocationId"); }
    /** The account of the partition, for which the P&amp;L computation is shown. */
    public String getPnlDetails() { return text("account"); }
    public String getTitle() { return text("title"); }
    /** The partition's colour, "#rrggbb", or null. */
    public String getBulletColor() { return text("bulletColor"); }
    public String getCurrency() { return text("currency"); }
    public String getAvgPrice() { return text("avgPrice"); }
    public String getMarketPrice() { return text("marketPrice"); }
    /** The price the exit strategy starts from: the market price. */
    public String getPrice() { return getMarketPrice(); }
    public String getMarketValue() { return text("marketValue"); }
    public String getBondMarketValue() { return text("bondMarketValue"); }
    public String getPnl() { return text("pnl"); }
    public String getLatestPnl() { return text("latestPnl"); }
    public String getStrategy() { return text("strategy"); }

    public boolean isClosable() {
        String v = text("closable");
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
    }

    @Override
    public String toString() {
        return "PortfolioPosition2" + m_json;
    }
}
