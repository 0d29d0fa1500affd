package cylerel.shared.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns of a table, in order, under a layout id and type. The version changes whenever the
 * columns change, so rows laid out for an older version are laid out again.
 */
public class TableLayout {

    /**
     * Kind of table a layout is for; the code is what the column chooser gets.
     */
    public enum LayoutType {
        QUOTES("q"), PORTFOLIO("p"), ORDERS("o"), TRADES("t"), OTHER("x");

        private final String m_code;

        LayoutType(String code) {
            m_code = code;
        }

        public String getCode() {
            return m_code;
        }

        public static LayoutType fromCode(String code) {
            for (LayoutType type : values()) {
                if (type.m_code.equals(code)) {
                    return type;
                }
            }
            return OTHER;
        }
    }

    /**
     * Name of a layout: the key its saved state (sorting, columns) is stored under.
     */
    public static final class LayoutName {
        private final String m_key;

        public LayoutName(String key) {
            m_key = key;
        }

        public String getKey() {
            return m_key;
        }

        @Override
        public String toString() {
            return m_key;
        }
    }

    private static int s_nextVersion = 1;

    private final String m_layoutId;
    private final LayoutType m_layoutType;
    private final List<TableColumn> m_columns = new ArrayList<>();
    private int m_version;
    private boolean m_trackingHeaders;

    public TableLayout(List columns) {
        this(null, LayoutType.OTHER, columns);
    }

    public TableLayout(String layoutId, LayoutType layoutType, List columns) {
        m_layoutType = layoutType != null ? layoutType : LayoutType.OTHER;
        setColumns(columns);
        m_layoutId = layoutId != null ? layoutId : idOf(m_columns);
    }

    private static String idOf(List<TableColumn> columns) {
        StringBuilder sb = new StringBuilder("layout");
        for (TableColumn c : columns) {
            sb.append(':').append(c.getColumnId());
        }
        return sb.toString();
    }

    public static List<TableColumn> columnsOf(TableColumn... columns) {
        List<TableColumn> list = new ArrayList<>(columns.length);
        Collections.addAll(list, columns);
        return list;
    }

    public static List<TableColumn> createColumns(TableColumn... columns) {
        return columnsOf(columns);
    }

    public static List<TableColumn> wrap(TableColumn column) {
        return columnsOf(column);
    }

    public String getLayoutId() {
        return m_layoutId;
    }

    public String layoutId() {
        return m_layoutId;
    }

    public LayoutType getLayoutType() {
        return m_layoutType;
    }

    public LayoutName getLayoutName() {
        return new LayoutName(m_layoutId);
    }

    public int getVersion() {
        return m_version;
    }

    public List<TableColumn> getColumns() {
        return m_columns;
    }

    public List<TableColumn> columns() {
        return m_columns;
    }

    /**
     * Replaces the columns; the layout gets a new version.
     */
    public void setColumns(List columns) {
        m_columns.clear();
        if (columns != null) {
            for (Object c : columns) {
                m_columns.add((TableColumn) c);
            }
        }
        for (int i = 0; i < m_columns.size(); i++) {
            m_columns.get(i).setColumnIndex(i);
        }
        synchronized (TableLayout.class) {
            m_version = s_nextVersion++;
        }
    }

    public TableColumn getColumnById(String columnId) {
        if (columnId == null) {
            return null;
        }
        for (TableColumn c : m_columns) {
            if (columnId.equals(c.getColumnId())) {
                return c;
            }
        }
        return null;
    }

    /**
     * The field ids of all columns, in column order, without repeats.
     */
    public List<Integer> getFieldIds() {
        List<Integer> ids = new ArrayList<>();
        for (TableColumn c : m_columns) {
            for (Integer id : c.getColumnIds()) {
                if (id != null && id != Integer.MAX_VALUE && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public List<Integer> mktDataFlags() {
        return getFieldIds();
    }

    /**
     * Header cells get tooltips when tracking is on.
     */
    public boolean isTrackingHeaders() {
        return m_trackingHeaders;
    }

    public void setTrackingHeaders(boolean trackingHeaders) {
        m_trackingHeaders = trackingHeaders;
    }

    /**
     * Keeps the layout's columns in the saved layouts (TableLayouts).
     */
    public void persistLayout() {
        TableLayouts.getInstance().put(this);
    }

    @Override
    public String toString() {
        return "TableLayout[" + m_layoutId + " v" + m_version + " " + m_columns + "]";
    }
}
