/*
 * Adds a spinner editor to the panel's view and maps between the spinner and string values.
 * applySelection passes the selected item's text to the subclass's applyValue, and selectValue
 * sets the spinner from a string.
 */
package cylerel.shared.chart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import scannercore.ContractDetails;

import cylerel.shared.ui.editor.TwsSpinnerEditor;

import resources.LayoutIds;
import resources.ViewIds;

public abstract class ChartSpinnerPanel extends ContractDetailsData  {

    public final TwsSpinnerEditor spinner;

    /**
     * The editor layout is inflated into spinner_container and added with addContent. The spinner
     * is then looked up from root, so spinner_editor must be reachable from root after that step.
     */
    public ChartSpinnerPanel(View root, ContractDetails contractDetails, PanelSelector selector) {
        super(root, contractDetails, selector);
        ViewGroup parent = (ViewGroup) getView().findViewById(ViewIds.spinner_container);
        LayoutInflater inflater = LayoutInflater.from(root.getContext());
        View editArea = inflater.inflate(LayoutIds.chart_spinner_editor, parent, false);
        addContent(parent, editArea);

        spinner = (TwsSpinnerEditor) root.findViewById(ViewIds.spinner_editor);
    }

    @Override
    public void applySelection() {
        String value = getSelectedText();
        applyValue(value);
    }

    public abstract void applyValue(String value);

    @Override
    public void selectValue(String newValue) {
        spinner.setSelection(newValue);
    }

    public TwsSpinnerEditor getSpinner() {
        return spinner;
    }

    /**
     * Returns null when nothing is selected; otherwise returns the selected item's toString.
     */
    public String getSelectedText() {
        Object selected = spinner.getSelection();
        return selected != null ? selected.toString() : null;
    }
}
