package cylerel.shared.chart;

import android.view.View;
import android.view.ViewGroup;

import scannercore.ContractDetails;

/**
 * Base of a chart settings panel (ChartSpinnerPanel): the panel's view, the chart's contract and the selector
 * it was made for. A subclass puts its editor into the panel (addContent), shows a value (selectValue) and
 * applies the chosen one (applySelection).
 */
public abstract class ContractDetailsData {

    private final View m_view;
    private final ContractDetails m_contractDetails;
    private final PanelSelector m_selector;

    public ContractDetailsData(View root, ContractDetails contractDetails, PanelSelector selector) {
        m_view = root;
        m_contractDetails = contractDetails;
        m_selector = selector;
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
