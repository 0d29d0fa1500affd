/*
 * Holds shared order-entry state: the side, a confirmed flag, an array of boolean flags, the
 * order-type mode and the control type. It writes this state to a Parcel and reads it back. The
 * Parcel constructor must read in exactly the order writeToParcel writes: side as a one-char
 * array, confirmed as an int, the flags, the mode ordinal, and the control type name. Any change
 * to one side must be mirrored on the other.
 */
package cylerel.shared.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import util.StringUtils;

public abstract class OrderEntryParcelState implements Parcelable {
	public char side = 0;
	public boolean[] flags;
	public BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeMode = BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode;
	public boolean confirmed;
	public BaseOrderEntryDataHolder.ControlType controlType;

	public OrderEntryParcelState() {
	}
	
	public OrderEntryParcelState(Parcel parcel) {
		char[] chars = new char[1];
		parcel.readCharArray(chars);
		side = chars[0];
		
		confirmed = readBoolean(parcel);
		flags = parcel.createBooleanArray();
		
		// writeToParcel stores null flags as an empty array, so an empty array read back becomes
		// null again.
		if( flags != null && flags.length <= 0 ) {
			flags = null;
		}
		
		int ordinal = parcel.readInt();
		// Integer.MAX_VALUE is written for a null mode. On read it keeps the BasicMode default
		// instead of restoring null. The ordinal is correct only while the enum's order is
		// unchanged.
		orderTypeMode = ordinal != Integer.MAX_VALUE ? BaseOrderEntryDataHolder.OrderTypeDropDownMode.values()[ordinal] : orderTypeMode;
		
		String controlTypeStr = parcel.readString();
		// The control type is stored by name, and an empty or null string reads back as null. An
		// unknown name makes valueOf throw.
		controlType = StringUtils.isNotEmpty(controlTypeStr) ? BaseOrderEntryDataHolder.ControlType.valueOf(controlTypeStr) : null;
	}

	public void setConfirmed(boolean confirm) {
		confirmed = confirm;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return controlType;
    }

    public void setControlType(BaseOrderEntryDataHolder.ControlType controlType) {
        this.controlType = controlType;
    }

    public void setFlags(boolean[] flags) {
		this.flags = flags;
	}

	public boolean[] getFlags() {
		return flags;
	}

	public BaseOrderEntryDataHolder.OrderTypeDropDownMode getOrderTypeMode() {
		return orderTypeMode;
	}

	public void setOrderTypeMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode orderTypeMode) {
		this.orderTypeMode = orderTypeMode;
	}

	public char getSide() {
		return side;
	}

	public void setSide(char side) {
		this.side = side;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// store common properties
		parcel.writeCharArray(new char[] { side });
		parcel.writeInt(toInt(confirmed));
		parcel.writeBooleanArray(this.flags != null ? this.flags : new boolean[0]);
		parcel.writeInt(orderTypeMode != null? orderTypeMode.ordinal() : Integer.MAX_VALUE);
		parcel.writeString(controlType != null ? controlType.name() : null);
	}

	public static boolean readBoolean(Parcel parcel) {
		// Only 1 reads as true; any other int reads as false.
		return parcel.readInt() == 1;
	}

	public static int toInt(boolean b) {
		return b ? 1 : 0;
	}
}
