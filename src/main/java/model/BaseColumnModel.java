package model;

import control.ControlFlags;

import expander.ExpanderData;

import cylerel.shared.columnchooser.ColumnDescriptor;
import cylerel.shared.util.ValueConsumer;

import java.util.List;

public abstract class BaseColumnModel {

    public boolean highlighted = false;
    public boolean locked = false;
    public String label;
    public boolean active = false;
    public ValueConsumer columnHelper;
    public ExpanderData metadata;

    /**
     * Delegates to formatColumn, which yields null unless a subclass overrides it.
     */
    public String getColumnText(int columnId, ColumnDescriptor columnHelper) {
        return formatColumn(columnId, columnHelper);
    }

    public void setHighlighted(boolean value) {
        highlighted = value;
    }

    /** A row that only holds a place in the list (it stands for no data yet); none by default. */
    public boolean isPlaceholder() {
        return false;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public Object getDetails() {
        return null;
    }

    public boolean canEdit() {
        // Pending rows are never editable, and read-only mode blocks every edit.
        return !ControlFlags.isReadOnlyMode() && !hasPendingState();
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public boolean isLocked() {
        return locked;
    }

    public ExpanderData getMetadata() {
        return metadata;
    }

    public void setMetadata(ExpanderData metadata) {
        this.metadata = metadata;
    }

    public Object getData() {
        return null;
    }

    public String getSummary() {
        return null;
    }

    public List getChildren() {
        return null;
    }

    /** The rows nested under this row (its children), empty when it has none. */
    public List getNestedRows() {
        List children = getChildren();
        return children != null ? children : java.util.Collections.emptyList();
    }

    public boolean isSortable() {
        return false;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setColumnHelper(ValueConsumer columnHelper) {
        this.columnHelper = columnHelper;
    }

    /**
     * The field is set before the helper runs, so the helper sees the new value through isActive.
     * With a null helper only the field changes.
     */
    public void updateActive(boolean arg) {
        setActive(arg);
        ValueConsumer helper = columnHelper;
        if(helper != null) {
            helper.accept(arg);
        }
    }

    public void setActive(boolean arg) {
        active = arg;
    }

    public boolean isActive() {
        return active;
    }

    public String formatColumn(int columnId, ColumnDescriptor columnHelper) {
        return null;
    }

    /** The contract record the row shows; null for a row without one. */
    public control.ContractInfo record() {
        return null;
    }

    public control.ContractInfo getCurrentRecord() {
        return null;
    }

    /** The row stands for a group of rows. */
    public boolean isGrouped() {
        return false;
    }

    /** The row's value for the column that asks (e.g. an expanded row's parameters); null for none. */
    public Object getValue() {
        return null;
    }

    public boolean hasPendingState() {
        return false;
    }
}
