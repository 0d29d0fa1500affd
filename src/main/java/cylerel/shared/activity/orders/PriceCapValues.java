package cylerel.shared.activity.orders;

import java.util.Objects;

/**
 * A price cap as the mid-price sheet sets it: the cap (a value of the preset's priceCaps), the
 * offset and the offset type (a value of the preset's offsetTypes). Equal when all three are.
 */
public class PriceCapValues {
    public final String priceCap;
    public final String offset;
    public final String offsetType;

    public PriceCapValues(String priceCap, String offset, String offsetType) {
        this.priceCap = priceCap;
        this.offset = offset;
        this.offsetType = offsetType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PriceCapValues)) {
            return false;
        }
        PriceCapValues other = (PriceCapValues) o;
        return Objects.equals(priceCap, other.priceCap) && Objects.equals(offset, other.offset) && Objects.equals(offsetType, other.offsetType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(priceCap, offset, offsetType);
    }
}
