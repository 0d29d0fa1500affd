/*
 * Saved state for the order editor that adds an enabled flag, true by default, to the shared order
 * entry parcel state. The flag is written after the base fields and read back in the same
 * position, so the two must change together.
 */
package cylerel.impact.orders;

import android.os.Parcel;
import android.os.Parcelable;

import cylerel.shared.activity.orders.OrderEntryParcelState;

/**
 * This class keeps IMPACT specific fields for storing order editor in the 'saved' state
 */
public class ImpactOrderState extends OrderEntryParcelState {

    public boolean enabled = true;

    public ImpactOrderState() {
        super();
    }

    public ImpactOrderState(Parcel in) {
        super(in);
        enabled = OrderEntryParcelState.readBoolean(in);
    }

    /**
     * Android uses this creator to rebuild saved instances from a parcel, calling the Parcel
     * constructor above.
     */
    public static final Parcelable.Creator<ImpactOrderState> CREATOR = new Parcelable.Creator<ImpactOrderState>() {
        @Override
        public ImpactOrderState createFromParcel(Parcel in) {
            return new ImpactOrderState(in);
        }

        @Override
        public ImpactOrderState[] newArray(int size) {
            return new ImpactOrderState[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, hence 0.
        return 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as an int through the base helper and read back with readBoolean as the last
        // field.
        dest.writeInt(OrderEntryParcelState.toInt(enabled));
    }
}
