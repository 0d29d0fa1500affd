package cylerel.shared.chart;

/**
 * Writes a chart price as the order's price text (with the contract's price rules).
 */
public interface PriceFormatter {
    String format(double price);
}
