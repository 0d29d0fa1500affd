package cylerel.shared.ui.table;

/**
 * A cell holder told the width available to the row's cells.
 */
public interface WidthAwareHolder {
    void setWidth(int width);
}
