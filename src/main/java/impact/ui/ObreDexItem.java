/*
 * A button panel entry that also reports highlighted and selectable states.
 */
package impact.ui;

import cylerel.activity.contractdetails.ButtonsPanelAdapter;

public interface ObreDexItem extends ButtonsPanelAdapter.Entry {
    boolean isHighlighted();

    boolean isSelectable();
}
