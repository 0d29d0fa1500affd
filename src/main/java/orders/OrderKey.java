/*
 * Immutable pair of an order type string and a timestamp that Android can pass through a Parcel.
 * writeToParcel writes the string and then the long, and CREATOR reads them back in that same
 * order, so the two sides must change together.
 */
package orders;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderKey implements Parcelable {
    public static final Parcelable.Creator<OrderKey> CREATOR =
            new Parcelable.Creator<OrderKey>() {
                @Override
                public OrderKey createFromParcel(Parcel in) {
                    return new OrderKey(in.readString(), in.readLong());
                }

                @Override
                public OrderKey[] newArray(int size) {
                    return new OrderKey[size];
                }
            };
    public OrderKey(String orderType, long timestamp) {
        this.orderType = orderType;
        this.timestamp = timestamp;
    }

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors or other special objects.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(orderType);
		dest.writeLong(timestamp);
	}


    public String getOrderType() {
        return orderType;
    }

    public long getTimestamp() {
        return timestamp;
    }
    public final String orderType;
    public final long timestamp;
}
