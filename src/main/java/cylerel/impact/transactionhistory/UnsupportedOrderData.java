/*
 * A Parcelable value object holding the order that an unsupported-order sheet describes. Outside
 * code builds one through creator, because the constructor is private, or rebuilds one from a
 * Parcel through CREATOR. writeToParcel and createFromParcel must move the twelve fields in
 * exactly the same order: a long, eight strings, a long, a string, then an int for the flag. Once
 * built, the fields never change.
 */
package cylerel.impact.transactionhistory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The order an Impact "unsupported order" sheet is about, as handed to the sheet in its
 * arguments: id, contract (conidex, sec type, symbol, descriptions, event-trading flag), the
 * account it is in (allocation id), the company description, order time (ms) and status. The
 * sheet's title is the symbol, its subtitle the company description.
 */
public class UnsupportedOrderData implements Parcelable {

    /** Builds the data of one order (creator.create(...)). */
    public static final class Factory {
        /**
         * Passes every argument straight to the private constructor in the same order, so the
         * caller's argument order decides which field gets which value.
         */
        public UnsupportedOrderData create(long orderId, String conidEx, String secType, String symbol, String desc1,
                String desc2, String desc4, String allocationId, String primaryDescription, long orderTime, String status,
                boolean eventTrading) {
            return new UnsupportedOrderData(orderId, conidEx, secType, symbol, desc1, desc2, desc4, allocationId,
                    primaryDescription, orderTime, status, eventTrading);
        }
    }

    public static final Factory creator = new Factory();

    public static final Creator<UnsupportedOrderData> CREATOR = new Creator<UnsupportedOrderData>() {
        @Override
        public UnsupportedOrderData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each read lines up with the matching
            // write in writeToParcel. If a field is added or moved in one method but not the
            // other, every later value shifts into the wrong field.
            return new UnsupportedOrderData(in.readLong(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(),
                    in.readString(), in.readInt() != 0);
        }

        @Override
        public UnsupportedOrderData[] newArray(int size) {
            // Required by the Parcelable contract; it only makes an empty array of the requested
            // length.
            return new UnsupportedOrderData[size];
        }
    };

    private final long m_orderId;
    private final String m_conidEx;
    private final String m_secType;
    private final String m_symbol;
    private final String m_desc1;
    private final String m_desc2;
    private final String m_desc4;
    private final String m_allocationId;
    private final String m_primaryDescription;
    private final long m_orderTime;
    private final String m_status;
    private final boolean m_eventTrading;

    private UnsupportedOrderData(long orderId, String conidEx, String secType, String symbol, String desc1, String desc2,
            String desc4, String allocationId, String primaryDescription, long orderTime, String status,
            boolean eventTrading) {
        m_orderId = orderId;
        m_conidEx = conidEx;
        m_secType = secType;
        m_symbol = symbol;
        m_desc1 = desc1;
        m_desc2 = desc2;
        m_desc4 = desc4;
        m_allocationId = allocationId;
        m_primaryDescription = primaryDescription;
        m_orderTime = orderTime;
        m_status = status;
        m_eventTrading = eventTrading;
    }

    /**
     * The primitive field is boxed here, so callers get a Long object rather than a long.
     */
    public Long getOrderId() { return m_orderId; }
    public String getConidEx() { return m_conidEx; }
    public String getSecType() { return m_secType; }
    public String getSymbol() { return m_symbol; }
    public String getDesc1() { return m_desc1; }
    public String getDesc2() { return m_desc2; }
    public String getDesc4() { return m_desc4; }
    public String getAllocationId() { return m_allocationId; }
    public String getStatus() { return m_status; }
    public boolean isEventTrading() { return m_eventTrading; }
    public String getTitle() { return m_symbol; }
    public String getSubtitle() { return m_primaryDescription; }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values are file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(m_orderId);
        out.writeString(m_conidEx);
        out.writeString(m_secType);
        out.writeString(m_symbol);
        out.writeString(m_desc1);
        out.writeString(m_desc2);
        out.writeString(m_desc4);
        out.writeString(m_allocationId);
        out.writeString(m_primaryDescription);
        out.writeLong(m_orderTime);
        out.writeString(m_status);
        // A Parcel has no boolean write, so the flag goes in as 1 or 0; createFromParcel treats
        // any nonzero int as true.
        out.writeInt(m_eventTrading ? 1 : 0);
    }
}
