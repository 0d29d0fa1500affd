package cylerel.shared.chart;

/**
 * Picks which settings panel of a chart is shown; a panel (ContractDetailsData) keeps the selector it was
 * made for.
 */
public interface PanelSelector {
}
