package cylerel.activity.contractdetails2;

import cylerel.shared.persistent.CdSection;

import cylerel.activity.portfolio.ObreDexBase;

import app.table.KeyedTableRow;

/**
 * Row for the CD sections configuration editor.
 */
public class CdSectionEditorTableRow extends ObreDexBase implements KeyedTableRow {

    public CdSection section;
    public boolean editable;

    public CdSectionEditorTableRow(CdSection section, boolean editable) {
        this.section = section;
        this.editable = editable;
    }

    public String getSectionName() {
        // A null section gives an empty name.
        return section == null ? "" : section.getName();
    }

    /**
     * Whether the row is editable.
     */
    public boolean isEditable() {
        return editable;
    }

    public boolean hasSection() {
        // A null section is not configurable.
        return section != null && section.isConfigurable();
    }

    public CdSection getSection() {
        return section;
    }

    @Override
    public String getKey() {
        // A null section gives the key "*".
        return section == null ? "*" : section.getId();
    }

    @Override
    public boolean isExpanded() {
        // Shown state and editable state are the same flag.
        return editable;
    }

    /** The editor row shows the section's name. */
    public String getTitle() {
        return getSectionName();
    }

    /** Only configurable sections can be switched on and off. */
    public boolean isCheckable() {
        return section != null && hasSection();
    }

    public boolean isChecked() {
        return isExpanded();
    }

    @Override
    public String toString() {
        return String.format("CdSectionEditorTableRow[%s]", getSectionName());
    }

    @Override
    public void setExpanded(boolean p_showed) {
        // Only configurable sections change their shown state. Other calls are ignored.
        if (hasSection()) {
            editable = p_showed;
        }
    }
}
