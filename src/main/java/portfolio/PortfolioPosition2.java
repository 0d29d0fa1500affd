package portfolio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fields.AccountFields;
import fields.AccountFields.Kind;
import fields.AccountFields.NumericTag;
import messages.FieldContainer;

/**
 * A contract's position in one account partition (allocation), as the portfolio reply sends it:
 * size, prices, values and P&amp;L, already formatted by the server.
 */
public class PortfolioPosition2 implements FieldContainer {

    /** The partition position fields that have no general account field. */
    public static final class Tags {
        public static final NumericTag POSITION = new NumericTag(7200, "PARTITION_POSITION", Kind.STRING);
        public static final NumericTag ALLOCATION_ID = new NumericTag(7201, "ALLOCATION_ID", Kind.STRING);
        public static final NumericTag TITLE = new NumericTag(7202, "PARTITION_TITLE", Kind.STRING);
        public static final NumericTag BULLET_COLOR = new NumericTag(7203, "BULLET_COLOR", Kind.STRING);
        public static final NumericTag MARKET_VALUE = new NumericTag(7204, "MARKET_VALUE", Kind.STRING);
        public static final NumericTag BOND_MARKET_VALUE = new NumericTag(7205, "BOND_MARKET_VALUE", Kind.STRING);
        public static final NumericTag MARKET_PRICE = new NumericTag(7206, "MARKET_PRICE", Kind.STRING);
        public static final NumericTag PNL = new NumericTag(7207, "UNREALIZED_PNL", Kind.STRING);
        public static final NumericTag LATEST_PNL = new NumericTag(7208, "DAILY_PNL", Kind.STRING);
        public static final NumericTag CLOSABLE = new NumericTag(7209, "CLOSABLE", Kind.BOOL);
        public static final NumericTag STRATEGY = new NumericTag(7210, "EXIT_STRATEGY", Kind.STRING);

        private Tags() {
        }
    }

    private final Map<Integer, List<String>> m_fields = new HashMap<>();

    public PortfolioPosition2(Map<Integer, List<String>> fields) {
        if (fields != null) {
            m_fields.putAll(fields);
        }
    }

    @Override
    public List<String> getValues(int tag) {
        return m_fields.get(tag);
    }

    private String text(NumericTag tag) {
        return getValue(tag.getTag());
    }

    /** The position size as the server formats it. */
    public String position() { return text(Tags.POSITION); }
    public String getPositionText() { return position(); }
    /** The id of the partition (allocation) the position belongs to. */
    public String allocationId() { return text(Tags.ALLOCATION_ID); }
    /** The account of the partition, for which the P&amp;L computation is shown. */
    public String getPnlDetails() { return getValue(AccountFields.ACCOUNT.getTag()); }
    public String getTitle() { return text(Tags.TITLE); }
    /** The partition's colour, "#rrggbb", or null. */
    public String getBulletColor() { return text(Tags.BULLET_COLOR); }
    public String getCurrency() { return getValue(AccountFields.CURRENCY.getTag()); }
    public String getAvgPrice() { return getValue(AccountFields.AVG_PRICE.getTag()); }
    public String getMarketPrice() { return text(Tags.MARKET_PRICE); }
    /** The price the exit strategy starts from: the market price. */
    public String getPrice() { return getMarketPrice(); }
    public String getMarketValue() { return text(Tags.MARKET_VALUE); }
    public String getBondMarketValue() { return text(Tags.BOND_MARKET_VALUE); }
    public String getPnl() { return text(Tags.PNL); }
    public String getLatestPnl() { return text(Tags.LATEST_PNL); }
    public String getStrategy() { return text(Tags.STRATEGY); }

    public boolean isClosable() {
        String v = text(Tags.CLOSABLE);
        return "1".equals(v) || "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v);
    }

    @Override
    public String toString() {
        return "PortfolioPosition2[" + allocationId() + " " + position() + "]";
    }
}
