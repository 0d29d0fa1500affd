package cylerel.shared.chart;

import android.view.View;
import android.view.ViewGroup;

import scannercore.ContractDetails;

/**
 * Base of a chart settings panel (ChartSpinnerPanel): the panel's view (made for the chart's contract and a
 * selector, which the panel does not read). A subclass puts its editor into the panel (addContent), shows a value (selectValue) and
 * applies the chosen one (applySelection).
 */
public abstract class ContractDetailsData {

    private final View m_view;

    public ContractDetailsData(View root, ContractDetails contractDetails, PanelSelector selector) {
        m_view = root;
    }

    /** The panel's view (the root it was made with). */
    public View getView() {
        return m_view;
    }

    /** Places the panel's editor into its container. */
    public void addContent(ViewGroup parent, View content) {
        parent.addView(content);
    }

    /** Applies the value chosen in the panel. */
    public abstract void applySelection();

    /** Shows the value in the panel's editor. */
    public abstract void selectValue(String newValue);
}
