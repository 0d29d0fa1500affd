package chart;

import control.PriceRules;

/** What a chart is drawn from: its data with the settings to show the prices with. */
public interface ChartContext {

    Settings getSettings();

    /** How the chart's prices are shown. */
    interface Settings {
        PriceRules getPriceRules();
    }
}
