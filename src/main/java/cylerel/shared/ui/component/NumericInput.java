package cylerel.shared.ui.component;

/**
 * Rules of numeric input fields.
 */
public final class NumericInput {
    /** Differences below this count as whole numbers (floating point noise). */
    public static final double EPSILON = 1e-9;

    private NumericInput() {
    }

    /**
     * True when the value has a fractional part (beyond floating point noise).
     */
    public static boolean isFractional(double value) {
        return Math.abs(value - Math.rint(value)) > EPSILON;
    }
}
