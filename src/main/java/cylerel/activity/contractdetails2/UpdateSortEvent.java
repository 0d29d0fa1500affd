package cylerel.activity.contractdetails2;

import control.RecordListener;

/** A contract-details section that shows a record's fields in a table (the record-details section). */
public interface UpdateSortEvent {
    /** The listener that fills the section's table from the record. */
    RecordListener tableAdapter();

    /** The section's content is shown. */
    boolean isExpanded();
}
