package cylerel.shared.ui.table;

import java.util.ArrayList;
import java.util.List;

import model.BaseColumnModel;
import model.TableRow;

/**
 * Header row of a group of rows (e.g. positions grouped by account or sector): a title and the
 * group's rows. Cells show no values for it.
 */
public class GroupRecord extends BaseColumnModel implements TableRow {
    private final String m_key;
    private final List m_rows = new ArrayList();

    public GroupRecord(String key, String title) {
        m_key = key;
        setLabel(title);
    }

    public String getKey() {
        return m_key;
    }

    @Override
    public boolean isGroupHeader() {
        return true;
    }

    @Override
    public List getChildren() {
        return m_rows;
    }

    public void addRow(BaseColumnModel row) {
        m_rows.add(row);
    }

    @Override
    public Object getData() {
        return m_key;
    }

    @Override
    public String toString() {
        return "GroupRecord[" + m_key + " rows=" + m_rows.size() + "]";
    }
}
