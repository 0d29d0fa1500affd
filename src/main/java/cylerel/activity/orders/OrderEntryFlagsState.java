package cylerel.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import util.StringUtils;

import cylerel.shared.activity.orders.OrderEntryParcelState;

/**
 * Parcelable set of order entry flags. The parcel constructor must read fields in exactly the
 * order writeToParcel writes them, both after the base class data.
 */
public class OrderEntryFlagsState extends OrderEntryParcelState {
	public boolean enabled = true;
	public boolean locked = false;
	public boolean confirmed2 = false;
	public boolean simulated = false;
	public boolean pending = false;
	public boolean closed = false;
	public boolean expired = false;
	public boolean stopLimit = false;
	public String message = null;
	public boolean flagged = false;
	public boolean visible = true;
	public boolean acknowledged = false;

	public OrderEntryFlagsState() {
	}

	public OrderEntryFlagsState(Parcel source) {
		super(source);

		this.enabled = readBoolean(source);
		this.locked = readBoolean(source);
		this.confirmed2 = readBoolean(source);
		this.simulated = readBoolean(source);
		this.pending = readBoolean(source);
		this.closed = readBoolean(source);
		this.expired = readBoolean(source);
		this.stopLimit = readBoolean(source);
		final String msg = source.readString();
		// Empty strings come back as null, mirroring writeToParcel, which writes null as "". Null
		// and empty therefore both round-trip to null.
		this.message = StringUtils.isEmpty(msg) ? null : msg;
		this.flagged = readBoolean(source);
		this.visible = readBoolean(source);
		this.acknowledged = readBoolean(source);
	}

	public static final Parcelable.Creator<OrderEntryFlagsState> CREATOR = new Parcelable.Creator<OrderEntryFlagsState>() {
		@Override
		public OrderEntryFlagsState createFromParcel(Parcel source) {
			return new OrderEntryFlagsState(source);
		}

		@Override
		public OrderEntryFlagsState[] newArray(int size) {
			return new OrderEntryFlagsState[size];
		}
	};

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setSimulated(boolean simulated) {
		this.simulated = simulated;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setConfirmed2(boolean confirmed2) {
		this.confirmed2 = confirmed2;
	}

	public boolean isConfirmed2() {
		return confirmed2;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isSimulated() {
		return simulated;
	}

	public boolean isPending() {
		return pending;
	}

	public String getMessage() {
		return message;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base class writes first, matching super(source) reading first in the parcel
		// constructor.
		super.writeToParcel(dest, flags);

		dest.writeInt(toInt(this.enabled));
		dest.writeInt(toInt(this.locked));
		dest.writeInt(toInt(this.confirmed2));
		dest.writeInt(toInt(this.simulated));
		dest.writeInt(toInt(this.pending));
		dest.writeInt(toInt(this.closed));
		dest.writeInt(toInt(this.expired));
		dest.writeInt(toInt(this.stopLimit));

		// Parcel always gets a string, "" standing in for a null or empty message.
		final String msgToWrite = StringUtils.isNotEmpty(message) ? message : "";

		dest.writeString(msgToWrite);
		dest.writeInt(toInt(this.flagged));
		dest.writeInt(toInt(this.visible));
		dest.writeInt(toInt(this.acknowledged));
	}
}
