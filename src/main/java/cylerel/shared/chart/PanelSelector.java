package cylerel.shared.chart;

/**
 * Picks which settings panel of a chart is shown; a panel (ContractDetailsData) is made for one.
 */
public interface PanelSelector {
}
