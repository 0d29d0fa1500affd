/*
 * Describes the levels of a price wheel: a minimum, a maximum, a tick size and an anchor, plus an
 * optional table of predefined fine levels below the tick size. rebuild fills the parallel prices
 * and increments lists from decimal-driven ranges under 1 and, when fractionalEnabled, coarse
 * ranges from 1 up to the tick size. Levels past the table are extrapolated from minPrice in
 * tick-size steps by priceAt and indexOfPrice, while incrementFor and incrementWithBias pick the
 * step at a price. Only the scalar settings go through a Parcel, so a read-back ladder starts with
 * empty tables.
 */
package cylerel.shared.ui.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Range;

import util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import orders.OrderRulesResponse;

import utils.LogUtils;

public class PriceLadder implements Parcelable {

	public Double anchorPrice;
	public double maxPrice, minPrice, tickSize;

	public boolean fractionalEnabled;
	public int decimals, displayMode;

	public Integer referenceValue;

	/**
	 * Parallel lists: increments.get(i) is the step used at prices.get(i), in the order the ranges
	 * were walked, with no duplicate prices.
	 */
	public final List<Double> prices = new ArrayList<>();
	public final List<Double> increments = new ArrayList<>();

	public static double roundPrice(double price) {
		if (isFractional(price)) {
			// Snaps binary drift to 4 decimals, e.g. 0.30000000000000004 becomes 0.3, so table
			// lookups by equality still match; whole values pass through.
			return BigDecimal.valueOf(price).setScale(4, RoundingMode.HALF_UP).doubleValue();
		}
		return price;
	}

	public static List<Pair<Range<Double>, Double>> buildFineRanges(int decimals) {
		final List<Pair<Range<Double>, Double>> ranges = new ArrayList<>();
		// Decimals 2 gives 0.01 and both ranges (0.01 to 0.1 by 0.01, 0.1 to 1 by 0.1); decimals 1
		// gives only the second, and 0 gives none. Upper bounds are exclusive when rebuild walks
		// them.
		final double smallestIncrement = 1.0d / Math.pow(10d, decimals);
		if (smallestIncrement <= 0.01d) {
			ranges.add(new Pair<>(new Range<>(0.01d, 0.1d), 0.01d));
		}
		if (smallestIncrement <= 0.1d) {
			ranges.add(new Pair<>(new Range<>(0.1d, 1.0d), 0.1d));
		}
		return ranges;
	}

	public List<Pair<Range<Double>, Double>> buildCoarseRanges(double tickSize) {
		final List<Pair<Range<Double>, Double>> ranges = new ArrayList<>();
		double ladderIncrement = 10d;
		// Tick 100: a tenth of 10 is whole, so the table is 1 to 10 by 1 and 10 to 100 by 10. Tick
		// 25: a tenth of 2.5 is fractional, so only 1 to 11 by 1. Tick 5 yields nothing.
		boolean fractional = isFractional(tickSize / ladderIncrement);

		if (tickSize > 10d) {
			ranges.add(new Pair<>(
					new Range<>(1d, fractional ? 10d + 1d : 10d),
					1d
			));
		}
		if (!fractional) {
			ranges.add(new Pair<>(
					new Range<>(ladderIncrement, tickSize),
					ladderIncrement
			));
		}
		return ranges;
	}

	public static boolean isFractional(Double value) {
		if (LogUtils.isNullOrZeroOrMax(value)) {
			return false;
		}
		return Math.floor(value) != Math.ceil(value);
	}

	public PriceLadder(Double anchorPrice, double tickSize) {
		// The first level equals one tick, and Double.MAX_VALUE leaves no practical upper bound.
		setAnchorPrice(anchorPrice).setTickSize(tickSize).setMinPrice(tickSize).setMaxPrice(Double.MAX_VALUE);
	}

	/**
	 * Copies the scalar settings only; the copy's tables start empty and referenceValue is null.
	 */
	public PriceLadder(PriceLadder other) {
		anchorPrice = other.anchorPrice;
		maxPrice = other.maxPrice;
		minPrice = other.minPrice;
		tickSize = other.tickSize;
		displayMode = other.displayMode;
		fractionalEnabled = other.fractionalEnabled;
		decimals = other.decimals;
	}

	// business parts

	public PriceLadder setFractionalEnabled(boolean fractionalEnabled) {
		this.fractionalEnabled = fractionalEnabled;
		return this;
	}

	public int levelCount() {
		// A tick size of 0 is treated as 1 to avoid dividing by zero. E.g. min 1, max 11, tick 1
		// and an empty table: 10 / 1 + 1 = 11.
		final double ticks = ((maxPrice - minPrice) - prices.size()) / (tickSize == 0d ? 1d : tickSize);
		return (int) Math.abs(ticks + 1);
	}

	public int maxLabelLength() {
		return Math.max(Double.toString(maxPrice).length(), Double.toString(minPrice).length());
	}

	public double incrementFor(double price) {
		if (LogUtils.isEmpty(prices)) {
			return tickSize;
		}

		// Lookup order: exact table match; for fractional prices above 1, the rounded price (3.4
		// checks 3.0); for prices below 1, the 0.1 grid and then the 0.01 grid.
		int index = prices.indexOf(price);
		if (index == -1) { // fallback
			if (price > 1d && isFractional(price)) {
				index = prices.indexOf((double) Math.round(price));
			}
		}

		if (index == -1) {
			// below 1, truncate to the 0.1 grid, then to the 0.01 grid
			if (price < 1.0) {
				final double requestedPrice = price;
				// E.g. 0.37 truncates to 0.3; 0.056 truncates to 0 on the 0.1 grid, so it retries
				// on the 0.01 grid and becomes 0.05.
				price = (int)(price / 0.1) * 0.1;
				price = roundPrice(price);
				if (price == 0) {
					price = (int)(requestedPrice / 0.01) * 0.01;
					price = roundPrice(price);
				}
				if (price > 0) {
					index = prices.indexOf(price);
				}
			}
		}

		if (index != -1) {
			return increments.get(index);
		}

		final double anchor = getTickSize();
		// Below a tick size whose tenth is whole, the price is keyed to its multiple of 10: with
		// tick 100, 47 maps to 40 and gets step 10.
		if (price < anchor && !isFractional(anchor / 10d)) {
			final double key = Math.floor(price / 10d) * 10d;
			index = prices.indexOf(key);
			if (index != -1) {
				return increments.get(index);
			}
		}

		final double localTickValue = 1.0;
		// Zero gets a step of 1.0 when OrderRulesResponse does not support that increment for
		// referenceValue; any other miss gets the tick size.
		return LogUtils.isZero(price) && !OrderRulesResponse.isIncrementSupported(localTickValue, referenceValue) ? localTickValue : tickSize;
	}

	public double incrementWithBias(double price, boolean inclusive) {
		// With inclusive false and a table present, a price at the tick size or at a table
		// boundary takes the increment of the entry before it.
		final double defaultValue = incrementFor(price);
		if (LogUtils.isEmpty(prices)) {
			return defaultValue;
		}

		if (inclusive) {
			return defaultValue;
		}

		// exclude price
		if (Math.floor(price) == Math.floor(tickSize)) {
			// E.g. tick 100 and price 100 yield 10, the step of the last table entry (90).
			return increments.get(increments.size() - 1); // last predefined increment
		}

		// E.g. with the tick-100 table, price 10 has step 10 and floor 10 matches, so index 9
		// returns 1, the step used at 9; with decimals 2, price 0.1 returns 0.01 the same way.
		if (Math.floor(price) == Math.floor(defaultValue)) {
			final int idx = prices.indexOf(price);
			if (idx > 0) {
				return increments.get(idx - 1);
			}
		}

		return defaultValue;
	}

	public double priceAt(int index) {
		if (prices.size() > index) {
			return prices.get(index);
		}
		// Past the table, indices count ticks from minPrice: with 18 table entries, min 100 and
		// tick 100, index 20 gives 300.
		return minPrice + ((index - prices.size()) * tickSize);
	}

	/**
	 * Finds the index of a price, extrapolating past the predefined prices by tick size.
	 * @param price price to find index for
	 * @return index of value
	 */
	public int indexOfPrice(double price) {
		final int index = prices.indexOf(price);
		if (index != -1) {
			return index;
		}
		// Inverse of priceAt for prices off the table, truncated toward zero: with the numbers
		// above, 300 gives (300 - 100) / 100 + 18 = 20.
		return (int) ((price - minPrice) / tickSize + prices.size());
	}

	// rebuild methods

	public void rebuild() {
		// When neither flag applies the method returns without touching the existing tables.
		if (!needsRebuild()) {
			return;
		}

		if (!prices.isEmpty()) {
			prices.clear();
		}
		if (!increments.isEmpty()) {
			increments.clear();
		}

		final List<Pair<Range<Double>, Double>> rangeBuilder = new ArrayList<>();
		if (!StringUtils.isUnset(decimals)) {
			rangeBuilder.addAll(buildFineRanges(decimals));
		}

		if (fractionalEnabled) {
			rangeBuilder.addAll(buildCoarseRanges(tickSize));
		}

		// Earlier ranges win on shared prices, because contains skips a price already added.
		for (Pair<Range<Double>, Double> rangeDefinition : rangeBuilder) {
			final Range<Double> range = rangeDefinition.first;
			final double ladderIncrement = roundPrice(rangeDefinition.second);

			double x = range.getLower();
			while (x < range.getUpper()) {
				if (!prices.contains(x)) {
					prices.add(x);
					increments.add(ladderIncrement);
				}
				// Rounding each step keeps the walk on exact grid values so later indexOf lookups
				// match.
				x = roundPrice(ladderIncrement + x);
			}
		}
	}

	public boolean needsRebuild() {
		// Mirrors the two inputs rebuild reads: the fractional flag and a set decimals value.
		return fractionalEnabled || !StringUtils.isUnset(decimals);
	}

	// setters and getters

	public double getMaxPrice() {
		return maxPrice;
	}

	public PriceLadder setMaxPrice(double maxPrice) {
		this.maxPrice = maxPrice;
		return this;
	}

	public double getMinPrice() {
		return minPrice;
	}

	public PriceLadder setMinPrice(double minPrice) {
		this.minPrice = minPrice;
		return this;
	}

	public PriceLadder setReferenceValue(Integer referenceValue) {
		this.referenceValue = referenceValue;
		return this;
	}

	public double getTickSize() {
		return tickSize;
	}

	public PriceLadder setTickSize(double tickSize) {
		this.tickSize = tickSize;
		return this;
	}

	public PriceLadder setDecimals(int decimals) {
		this.decimals = decimals;
		return this;
	}

	public Double getAnchorPrice() {
		return anchorPrice;
	}

	public PriceLadder setAnchorPrice(Double anchorPrice) {
		this.anchorPrice = anchorPrice;
		return this;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public PriceLadder setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
		return this;
	}

	// Parcelable related

	@Override public int describeContents() { return 0; }

	public PriceLadder copy() {
		return new PriceLadder(this);
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		// A null anchor is written as 0 and reads back as 0.0, not null; the tables and
		// referenceValue are not written.
		dest.writeDouble(anchorPrice == null ? 0 : anchorPrice);
		dest.writeDouble(maxPrice);
		dest.writeDouble(minPrice);
		dest.writeDouble(tickSize);
		dest.writeInt(displayMode);
		dest.writeInt(fractionalEnabled ? 1 : 0);
		dest.writeInt(decimals);
	}

	public static final Parcelable.Creator<PriceLadder> CREATOR = new Parcelable.Creator<PriceLadder>() {
		@Override
		public PriceLadder createFromParcel(Parcel source) {
			return new PriceLadder(source);
		}

		@Override
		public PriceLadder[] newArray(int size) {
			return new PriceLadder[size];
		}
	};

	public PriceLadder(Parcel source) {
		// Reads in exactly the order writeToParcel writes; changing one requires the same change
		// in the other.
		anchorPrice = source.readDouble();
		maxPrice = source.readDouble();
		minPrice = source.readDouble();
		tickSize = source.readDouble();
		displayMode = source.readInt();
		fractionalEnabled = source.readInt() == 1;
		decimals = source.readInt();
	}
}
