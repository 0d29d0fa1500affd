package cylerel.shared.chart;

/**
 * The order price a chart trader line stands for.
 */
public enum ChartTraderLinePriceType {
    limit,
    stop,
    trigger,
    priceCap
}
