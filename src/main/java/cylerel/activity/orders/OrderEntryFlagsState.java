/*
 * Holds the order entry screen's status and view-state flags as an Android Parcelable, so they
 * survive the screen being recreated. writeToParcel writes the base class state first, then every
 * field in one fixed order. The Parcel constructor reads them back in exactly that order. Booleans
 * travel as ints through toInt and readBoolean. The message is normalised so that null and empty
 * both come back as null. CREATOR is the hook Android uses to rebuild instances.
 */
package cylerel.activity.orders;

import android.os.Parcel;
import android.os.Parcelable;

import util.StringUtils;

import cylerel.shared.activity.orders.OrderEntryParcelState;

public class OrderEntryFlagsState extends OrderEntryParcelState {
	/**
	 * Defaults for a fresh state: enabled and visible start true, every other flag starts false,
	 * and the strings and savedOrder start null.
	 */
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
	/** The order edit screen's view state (restored when the screen is recreated). */
	public boolean fractionalSharesMode = false;
	public boolean advancedExpanded = false;
	public boolean attachedOrdersExpanded = false;
	public boolean readOnly = false;
	public boolean exitStrategyExpanded = false;
	public boolean conditionsVisible = false;
	public boolean bondDetailsExpanded = false;
	public boolean comparableBondsExpanded = false;
	public boolean performanceDetailsExpanded = false;
	public boolean legsExpanded = false;
	public boolean previewShown = false;
	public boolean chartTraderShown = false;
	public String partitionId = null;
	/** The order entered before the screen went away; cleared once the order is submitted. */
	public Parcelable savedOrder = null;

	public OrderEntryFlagsState() {
	}

	/**
	 * The read order must mirror writeToParcel field by field, starting with super(source).
	 * Inserting, removing or reordering a field on only one side shifts every value that follows
	 * it.
	 */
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
		// writeToParcel stores an empty string for a null or empty message. Reading maps empty
		// back to null, so "" and null both round-trip as null.
		final String msg = source.readString();
		this.message = StringUtils.isEmpty(msg) ? null : msg;
		this.flagged = readBoolean(source);
		this.visible = readBoolean(source);
		this.acknowledged = readBoolean(source);
		this.fractionalSharesMode = readBoolean(source);
		this.advancedExpanded = readBoolean(source);
		this.attachedOrdersExpanded = readBoolean(source);
		this.readOnly = readBoolean(source);
		this.exitStrategyExpanded = readBoolean(source);
		this.conditionsVisible = readBoolean(source);
		this.bondDetailsExpanded = readBoolean(source);
		this.comparableBondsExpanded = readBoolean(source);
		this.performanceDetailsExpanded = readBoolean(source);
		this.legsExpanded = readBoolean(source);
		this.previewShown = readBoolean(source);
		this.chartTraderShown = readBoolean(source);
		// partitionId is written with writeString without normalisation, so Parcel carries a null
		// value through as null.
		this.partitionId = source.readString();
		// The saved order is rebuilt with this class's class loader. writeParcelable records a
		// null savedOrder, and it reads back as null.
		this.savedOrder = source.readParcelable(OrderEntryFlagsState.class.getClassLoader());
	}

	/**
	 * Android requires a public static CREATOR for this Parcelable; it builds instances through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<OrderEntryFlagsState> CREATOR = new Parcelable.Creator<OrderEntryFlagsState>() {
		@Override
		public OrderEntryFlagsState createFromParcel(Parcel source) {
			return new OrderEntryFlagsState(source);
		}

		@Override
		public OrderEntryFlagsState[] newArray(int size) {
			// Returns an array of nulls of the requested size, as the Parcelable contract expects.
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

	public boolean fractionalSharesMode() {
		return fractionalSharesMode;
	}

	public void setFractionalSharesMode(boolean value) {
		this.fractionalSharesMode = value;
	}

	public boolean advancedExpanded() {
		return advancedExpanded;
	}

	public void setAdvancedExpanded(boolean value) {
		this.advancedExpanded = value;
	}

	public boolean attachedOrdersExpanded() {
		return attachedOrdersExpanded;
	}

	public void setAttachedOrdersExpanded(boolean value) {
		this.attachedOrdersExpanded = value;
	}

	public boolean readOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean value) {
		this.readOnly = value;
	}

	public boolean exitStrategyExpanded() {
		return exitStrategyExpanded;
	}

	public void setExitStrategyExpanded(boolean value) {
		this.exitStrategyExpanded = value;
	}

	public boolean conditionsVisible() {
		return conditionsVisible;
	}

	public void setConditionsVisible(boolean value) {
		this.conditionsVisible = value;
	}

	public boolean bondDetailsExpanded() {
		return bondDetailsExpanded;
	}

	public void setBondDetailsExpanded(boolean value) {
		this.bondDetailsExpanded = value;
	}

	public boolean comparableBondsExpanded() {
		return comparableBondsExpanded;
	}

	public void setComparableBondsExpanded(boolean value) {
		this.comparableBondsExpanded = value;
	}

	public boolean performanceDetailsExpanded() {
		return performanceDetailsExpanded;
	}

	public void setPerformanceDetailsExpanded(boolean value) {
		this.performanceDetailsExpanded = value;
	}

	public boolean legsExpanded() {
		return legsExpanded;
	}

	public void setLegsExpanded(boolean value) {
		this.legsExpanded = value;
	}

	public boolean previewShown() {
		return previewShown;
	}

	public void setPreviewShown(boolean value) {
		this.previewShown = value;
	}

	public boolean chartTraderShown() {
		return chartTraderShown;
	}

	public void setChartTraderShown(boolean value) {
		this.chartTraderShown = value;
	}

	public String partitionId() {
		return partitionId;
	}

	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}

	public void setSavedOrder(Parcelable savedOrder) {
		this.savedOrder = savedOrder;
	}

	public cylerel.shared.activity.orders.BaseOrderEntryDataHolder.ControlType controlType() {
		// Exposes the base state's control type under the accessor name this class uses.
		return getControlType();
	}

	@Override
	public int describeContents() {
		// Returns 0, which reports no special contents such as file descriptors for this object.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base state must be written first, because the Parcel constructor reads it first
		// through super(source).
		super.writeToParcel(dest, flags);

		// Each boolean is written as one int through toInt, and readBoolean reverses it on the
		// read side. stopLimit is included here even though it has no setter.
		dest.writeInt(toInt(this.enabled));
		dest.writeInt(toInt(this.locked));
		dest.writeInt(toInt(this.confirmed2));
		dest.writeInt(toInt(this.simulated));
		dest.writeInt(toInt(this.pending));
		dest.writeInt(toInt(this.closed));
		dest.writeInt(toInt(this.expired));
		dest.writeInt(toInt(this.stopLimit));

		// A null message becomes "" on the way out; the read side turns "" back into null.
		final String msgToWrite = StringUtils.isNotEmpty(message) ? message : "";

		dest.writeString(msgToWrite);
		dest.writeInt(toInt(this.flagged));
		dest.writeInt(toInt(this.visible));
		dest.writeInt(toInt(this.acknowledged));
		dest.writeInt(toInt(this.fractionalSharesMode));
		dest.writeInt(toInt(this.advancedExpanded));
		dest.writeInt(toInt(this.attachedOrdersExpanded));
		dest.writeInt(toInt(this.readOnly));
		dest.writeInt(toInt(this.exitStrategyExpanded));
		dest.writeInt(toInt(this.conditionsVisible));
		dest.writeInt(toInt(this.bondDetailsExpanded));
		dest.writeInt(toInt(this.comparableBondsExpanded));
		dest.writeInt(toInt(this.performanceDetailsExpanded));
		dest.writeInt(toInt(this.legsExpanded));
		dest.writeInt(toInt(this.previewShown));
		dest.writeInt(toInt(this.chartTraderShown));
		dest.writeString(this.partitionId);
		// The caller's flags are passed through to the nested parcelable's own write.
		dest.writeParcelable(this.savedOrder, flags);
	}
}
