package cylerel.shared.ui.table;

/**
 * A column whose header can be selected (checked) to pick a mode, e.g. the order list's
 * selection column.
 */
public interface SelectableCell {
    boolean isSelectable();

    boolean isChecked();

    void select();

    void deselect();
}
