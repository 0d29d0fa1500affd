/*
 * Listener that receives updated ExpanderData for an expanded row.
 */
package cylerel.shared.activity.base;

import expander.ExpanderData;

public interface ExpandedRowDataListener {
    public void onExpandedRowDataUpdate(ExpanderData expanderData);
}
