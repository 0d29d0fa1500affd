package cylerel.shared.chart;

/**
 * A screen whose order prices can be read and set from the chart trader's lines.
 */
public interface PriceSelectProvider {
    /** The current value of that price (null when it has none). */
    Object getCurrentPrice(ChartTraderLinePriceType type);

    /** Sets that price to the value the line was dragged to. */
    void setPrice(ChartTraderLinePriceType type, double price);
}
