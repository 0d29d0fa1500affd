/*
 * Carries order-ticket values as a chain of setters that write into one Bundle under fixed string
 * keys, with getters that read the same keys back. Text values go in as strings, the order id as a
 * long and the flags as booleans. Parceling writes that Bundle whole, and CREATOR rebuilds an
 * instance from it, so every value set before writeToParcel survives the round trip. fromOrderView
 * seeds a new instance from a shown order and leaves out its id.
 */
package cylerel.shared.activity.orders;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The order ticket's values as the ticket hands them on (saved state, the preview, OCA children,
 * duplicates): account, side, type, prices, time in force, quantity and the order's own ids. The
 * setters chain; values are kept as the ticket shows them (text), ids as numbers.
 */
public class OrderDataParcelable implements Parcelable {

    /** Why the ticket builds its data. */
    public enum ParcelableContext {
        SAVE_STATE
    }

    /**
     * The single store for every value. Setters and getters must use the same key, so a key
     * renamed on only one side makes the other read null or the default.
     */
    private final Bundle m_values;

    public OrderDataParcelable() {
        m_values = new Bundle();
    }

    /**
     * A parcel whose bundle reads back as null still gives a usable, empty instance. The bundle's
     * contents are unmarshalled with this class's own class loader.
     */
    protected OrderDataParcelable(Parcel in) {
        Bundle values = in.readBundle(OrderDataParcelable.class.getClassLoader());
        m_values = values != null ? values : new Bundle();
    }

    /**
     * Storing null keeps the key with a null value, so the matching getter returns null.
     */
    private OrderDataParcelable put(String key, String value) {
        m_values.putString(key, value);
        return this;
    }

    /**
     * Both account setters write the same key, so whichever runs last wins, and account() returns
     * that value.
     */
    public OrderDataParcelable setAccountId(String accountId) { return put("account", accountId); }
    public OrderDataParcelable setAccount(String accountId) { return put("account", accountId); }
    public OrderDataParcelable setSide(String side) { return put("side", side); }
    public OrderDataParcelable setLimitPrice(String limitPrice) { return put("limitPrice", limitPrice); }
    public OrderDataParcelable setStopPrice(String stopPrice) { return put("stopPrice", stopPrice); }
    public OrderDataParcelable setOrderType(String orderTypeCode) { return put("orderType", orderTypeCode); }
    public OrderDataParcelable setOvernight(String overnight) { return put("overnight", overnight); }
    public OrderDataParcelable setOutsideRth(String outsideRth) { return put("outsideRth", outsideRth); }
    public OrderDataParcelable setQuantityText(String quantityText) { return put("quantityText", quantityText); }
    public OrderDataParcelable setQuantity(String quantity) { return put("quantity", quantity); }
    /**
     * A null Integer stores null, and 25 is stored as "25", the same form setQuantity(String)
     * uses, so quantity() reads either one back alike. The separate "quantityText" key is left
     * untouched.
     */
    public OrderDataParcelable setQuantity(Integer quantity) { return put("quantity", quantity != null ? quantity.toString() : null); }
    public OrderDataParcelable setAlgoStrategy(String algoStrategy) { return put("algoStrategy", algoStrategy); }
    public OrderDataParcelable setTriggerPrice(String triggerPrice) { return put("triggerPrice", triggerPrice); }
    public OrderDataParcelable setTimeInForce(String tifCode) { return put("tif", tifCode); }
    public OrderDataParcelable setOrderTypeName(String orderTypeName) { return put("orderTypeName", orderTypeName); }
    public OrderDataParcelable setAlgoName(String algoName) { return put("algoName", algoName); }
    public OrderDataParcelable setOrderKey(String orderKey) { return put("orderKey", orderKey); }
    public OrderDataParcelable setPmAlgo(String pmAlgo) { return put("pmAlgo", pmAlgo); }
    public OrderDataParcelable setConidEx(String conidEx) { return put("conidEx", conidEx); }

    /**
     * Null removes the key instead of storing null, because orderId() decides by whether the key
     * is present. For example, setPermId(42L) makes orderId() return 42, and a later
     * setPermId(null) makes it return null again.
     */
    public OrderDataParcelable setPermId(Long permId) {
        if (permId != null) {
            m_values.putLong("permId", permId);
        } else {
            m_values.remove("permId");
        }
        return this;
    }

    /**
     * Null is stored as false, so after any call the key is present and isInCash() reads false for
     * both null and false.
     */
    public OrderDataParcelable setAmountMode(Boolean amountMode) {
        m_values.putBoolean("amountMode", amountMode != null && amountMode);
        return this;
    }

    public OrderDataParcelable setFlagged(boolean flagged) {
        m_values.putBoolean("flagged", flagged);
        return this;
    }

    public OrderDataParcelable setDisplayOnly(boolean displayOnly) {
        m_values.putBoolean("displayOnly", displayOnly);
        return this;
    }

    public String account() { return m_values.getString("account"); }
    public String action() { return m_values.getString("action"); }
    public String currency() { return m_values.getString("currency"); }
    public String allOrNone() { return m_values.getString("allOrNone"); }
    public String fat() { return m_values.getString("fat"); }
    public String orderType() { return m_values.getString("orderType"); }
    public String limitPrice() { return m_values.getString("limitPrice"); }
    public String stopPrice() { return m_values.getString("stopPrice"); }
    public String getSideCode() { return m_values.getString("side"); }
    public String quantity() { return m_values.getString("quantity"); }
    public String quantityText() { return m_values.getString("quantityText"); }
    public String tif() { return m_values.getString("tif"); }
    public String outsideRth() { return m_values.getString("outsideRth"); }
    public String algoStrategy() { return m_values.getString("algoStrategy"); }
    public String triggerPrice() { return m_values.getString("triggerPrice"); }
    public String pmAlgo() { return m_values.getString("pmAlgo"); }
    public String conidEx() { return m_values.getString("conidEx"); }
    public boolean isDisplayOnly() { return m_values.getBoolean("displayOnly", false); }

    /** The order's id (a modified order), null for a new one. */
    public Long orderId() {
        // getLong alone would return 0 for a missing key; the containsKey check turns that case
        // into null.
        return m_values.containsKey("permId") ? m_values.getLong("permId") : null;
    }

    /** Amount (cash) mode: the quantity is a cash amount. */
    public boolean isInCash() {
        return m_values.getBoolean("amountMode", false);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are ignored. The bundle is written as it is, and the protected constructor
        // reads it back.
        dest.writeBundle(m_values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a parcel. newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<OrderDataParcelable> CREATOR = new Creator<OrderDataParcelable>() {
        @Override
        public OrderDataParcelable createFromParcel(Parcel in) {
            return new OrderDataParcelable(in);
        }

        @Override
        public OrderDataParcelable[] newArray(int size) {
            return new OrderDataParcelable[size];
        }
    };
    /**
     * The values of a shown order for a new order like it (a duplicate or the opposite side): its
     * account, side, type, prices, time in force, outside-RTH flag, quantity and algo, not its id.
     */
    public static OrderDataParcelable fromOrderView(orders.OrderView order) {
        // Account, side, prices, time in force and outside-RTH all pass through text(), so a null
        // field stays null and any other value is stored as its toString(). No id is set, so
        // orderId() on the result returns null.
        return new OrderDataParcelable()
                .setAccountId(text(order.getAccount()))
                .setSide(text(order.getSide()))
                .setOrderType(order.getOrderSubtype())
                .setLimitPrice(text(order.getLimit()))
                .setStopPrice(text(order.getStopPrice()))
                .setTriggerPrice(text(order.getTriggerPrice()))
                .setTimeInForce(text(order.getTifCode()))
                .setOutsideRth(text(order.getOutsideRth()))
                .setQuantity(order.getQuantity())
                .setAlgoStrategy(order.getAlgoStrategy())
                .setDisplayOnly(order.isDisplayOnly());
    }

    /**
     * Keeps null as null, whereas String.valueOf would turn it into the text "null".
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

}
