package cylerel.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import align.Alignment;
import cellstyle.CellStyles;
import columnmeta.ColumnMeta;
import model.BaseColumnModel;
import resources.ColorIds;
import strings.ResourceStrings;
import sorting.SortMode;

/**
 * One column of a table: its key, header texts, the views and layouts of its cells, its width and
 * gravity, and the holder that binds a row's value into a cell.
 * <p>
 * Width: a value from 1 to 100 is a percent of the table width; a larger value is a fixed width in
 * pixels; Integer.MAX_VALUE or 0 gives no width of its own, and the column shares what is left.
 * <p>
 * A column with a cell layout is grouped: the adapter inflates its cell into the row's cells
 * container. Other columns bind views that are already in the row layout.
 */
public class TableColumn {

    /**
     * Width of a standard data column: a fifth of the table.
     */
    public static final int DEFAULT_WIDTH = 20;

    private static final Map<String, TableColumn> s_registered = new HashMap<>();

    /**
     * A column whose header also covers the headers of the next getSpanCount() - 1 columns.
     */
    public interface ColumnSpan {
        int getSpanCount();
    }

    /**
     * Holder of a cell view; bind steps are those of RowHolder. An order row's cell shows its contract (SYMBOL) and,
     * under it, its details (ADD_INFO: filled @ average price, see OrderRow.getDetails).
     */
    public static class ViewHolder extends RowHolder {
        public ViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindView(model.TableRow row) {
            if (row instanceof app.orders.OrderRow && m_view.findViewById(cylerel.app.R.id.SYMBOL) instanceof TextView) {
                ((TextView) m_view.findViewById(cylerel.app.R.id.SYMBOL)).setText(((app.orders.OrderRow) row).getDisplayName());
                ((TextView) m_view.findViewById(cylerel.app.R.id.ADD_INFO)).setText(((app.orders.OrderRow) row).getDetails());
            }
        }
    }

    private final String m_key;
    private final int m_width;
    private int m_gravity;
    private int m_viewId;
    private int m_textViewId = -1;
    private int m_valueViewId = -1;
    private int m_headerViewId = -1;
    private int m_layoutId = -1;
    private int m_headerLayoutId = -1;
    private final String[] m_headerTexts;
    private Alignment m_alignment = Alignment.DEFAULT;
    private ColumnMeta m_meta;
    private boolean m_partitioned;
    private Boolean m_sortAscending;
    private int m_ordinal = -1;
    private int m_wdpPerCharacter;
    private int m_columnIndex;
    private SortMode m_sortMode;
    private CellStyles m_cellStyle = CellStyles.DEFAULT;

    public TableColumn() {
        this(null, Integer.MAX_VALUE, Gravity.START, -1);
    }

    public TableColumn(String key, int width) {
        this(key, width, Gravity.START, -1);
    }

    public TableColumn(int width, int gravity, int viewId, String... headerTexts) {
        this(null, width, gravity, viewId, headerTexts);
    }

    public TableColumn(String key, int width, int gravity, int viewId, String... headerTexts) {
        m_key = key != null ? key : getClass().getSimpleName();
        m_width = width;
        m_gravity = gravity;
        m_viewId = viewId;
        m_headerTexts = headerTexts != null ? headerTexts : new String[0];
    }

    // factories

    public static <T extends TableColumn> T of(T column) {
        return column;
    }

    public static <T extends TableColumn> T of(T column, Alignment alignment) {
        column.setAlignment(alignment);
        return column;
    }

    /**
     * The column as shown in a partition (a group of rows) of the table.
     */
    public static <T extends TableColumn> T ofPartition(T column) {
        column.setPartitioned(true);
        return column;
    }

    public static <T extends TableColumn> T withMeta(T column, ColumnMeta meta) {
        column.setMeta(meta);
        return column;
    }

    /**
     * Makes the column known by its key, see registered(String).
     */
    public static void register(TableColumn column) {
        synchronized (s_registered) {
            s_registered.put(column.getColumnId(), column);
        }
    }

    public static TableColumn registered(String key) {
        synchronized (s_registered) {
            return s_registered.get(key);
        }
    }

    // identity

    public String getColumnId() {
        return m_key;
    }

    public String getKey() {
        return m_key;
    }

    public String getId() {
        return m_key;
    }

    public String getName() {
        return getHeaderText();
    }

    public String[] getHeaderTexts() {
        return m_headerTexts;
    }

    public String getTitle() {
        return m_headerTexts.length > 0 ? m_headerTexts[0] : "";
    }

    public String getHeaderText() {
        return getTitle();
    }

    /** The column's name written out (a column with an abbreviated title gives its full name). */
    public String getFullName() {
        return getTitle();
    }

    /**
     * The compact header title.
     */
    public String shortTitle() {
        return getTitle();
    }

    public String cellText() {
        return getHeaderText();
    }

    public int getOrdinal() {
        return m_ordinal;
    }

    public void setOrdinal(int ordinal) {
        m_ordinal = ordinal;
    }

    /**
     * Index of the column in its table layout.
     */
    public int columnIndex() {
        return m_columnIndex;
    }

    public void setColumnIndex(int index) {
        m_columnIndex = index;
    }

    // views and layouts

    public int getViewId() {
        return m_viewId;
    }

    public void setViewId(int viewId) {
        m_viewId = viewId;
    }

    public int getCellId() {
        return getViewId();
    }

    public int getTextViewId() {
        return m_textViewId > 0 ? m_textViewId : getViewId();
    }

    public void setTextViewId(int textViewId) {
        m_textViewId = textViewId;
    }

    public int getValueViewId() {
        return m_valueViewId;
    }

    public void setValueViewId(int valueViewId) {
        m_valueViewId = valueViewId;
    }

    public int getHeaderViewId() {
        return m_headerViewId;
    }

    public void setHeaderViewId(int headerViewId) {
        m_headerViewId = headerViewId;
    }

    public int getLayoutResId() {
        return m_layoutId;
    }

    public int getLayoutRes() {
        return getLayoutResId();
    }

    public void setLayoutId(int layoutId) {
        m_layoutId = layoutId;
    }

    public void setLayout(int layoutId) {
        setLayoutId(layoutId);
    }

    /**
     * The cell layout, which also gives the cell its width.
     */
    public void setWidthId(int layoutId) {
        setLayoutId(layoutId);
    }

    public int getCellLayout() {
        return m_layoutId;
    }

    public void setCellLayout(int layoutId) {
        setLayoutId(layoutId);
    }

    public int getHeaderLayout() {
        return m_headerLayoutId;
    }

    public void setHeaderLayout(int layoutId) {
        m_headerLayoutId = layoutId;
    }

    /**
     * Header cell of a grouped column; without a header layout of its own it looks like the cell.
     */
    public int getHeaderLayoutRes() {
        return m_headerLayoutId > 0 ? m_headerLayoutId : getLayoutRes();
    }

    public boolean isGrouped() {
        return getLayoutRes() > 0;
    }

    // width and alignment

    public int getWidth() {
        return m_width;
    }

    public int getWidthPercent() {
        return m_width > 0 && m_width <= 100 ? m_width : 0;
    }

    public int getFixedWidth() {
        return m_width > 100 && m_width != Integer.MAX_VALUE ? m_width : 0;
    }

    public int getMinWidth() {
        return getFixedWidth();
    }

    public boolean hasMinWidth() {
        return getWidthPercent() > 0 || getMinWidth() > 0;
    }

    public int getWdpPerCharacter() {
        return m_wdpPerCharacter;
    }

    public void setWdpPerCharacter(int wdpPerCharacter) {
        m_wdpPerCharacter = wdpPerCharacter;
    }

    public Alignment getAlignment() {
        return m_alignment;
    }

    public void setAlignment(Alignment alignment) {
        m_alignment = alignment != null ? alignment : Alignment.DEFAULT;
    }

    public int getGravity() {
        return m_alignment.apply(m_gravity);
    }

    public int cellGravity() {
        return getGravity();
    }

    public ColumnMeta getMeta() {
        return m_meta;
    }

    public void setMeta(ColumnMeta meta) {
        m_meta = meta;
    }

    public boolean isPartitioned() {
        return m_partitioned;
    }

    public void setPartitioned(boolean partitioned) {
        m_partitioned = partitioned;
    }

    public boolean isEditable() {
        return true;
    }

    // sorting

    public boolean supportsSorting() {
        return false;
    }

    public boolean isSortable() {
        return supportsSorting();
    }

    /**
     * Sort direction: TRUE ascending, FALSE descending, null not sorted by this column.
     */
    public Boolean getSortAscending() {
        return m_sortAscending;
    }

    public void setSortAscending(Boolean ascending) {
        m_sortAscending = ascending;
    }

    public void clearSort() {
        m_sortAscending = null;
    }

    /**
     * DEFAULT: the column the table is sorted by until the user picks another; null otherwise.
     */
    public SortMode getSortMode() {
        return m_sortMode;
    }

    public void setSortMode(SortMode sortMode) {
        m_sortMode = sortMode;
    }

    public CellStyles getCellStyle() {
        return m_cellStyle;
    }

    public void setCellStyle(CellStyles cellStyle) {
        m_cellStyle = cellStyle != null ? cellStyle : CellStyles.DEFAULT;
    }

    // data

    /**
     * The field ids the column shows, which the table subscribes to.
     */
    public Integer[] getColumnIds() {
        return getFieldIds();
    }

    public Integer[] getFieldIds() {
        return getColumnClasses();
    }

    public Integer[] getColumnClasses() {
        return new Integer[0];
    }

    /** The fields rows are ordered by when the table is sorted by this column: its own fields. */
    public Integer[] getSortKeys() {
        return getColumnIds();
    }

    /** The text rows are ordered by: the row's texts of the sort keys, in order. */
    public Object getSortValue(BaseColumnModel model) {
        Integer[] keys = getSortKeys();
        if (keys == getColumnIds() || model == null || keys == null || keys.length == 0) {
            return getValue(model);
        }
        StringBuilder sb = new StringBuilder();
        for (Integer key : keys) {
            String text = model.getColumnText(key, null);
            if (text != null) {
                sb.append(sb.length() > 0 ? " " : "").append(text);
            }
        }
        return sb.toString();
    }

    /** The colour of the column's cell text unless a row gives its own. */
    public int getTextColor() {
        return ResourceStrings.getColor(ColorIds.textColor);
    }

    /**
     * The column's value in the row: the row's text for the first field of the column.
     */
    public Object getValue(BaseColumnModel model) {
        Integer[] ids = getColumnIds();
        return model != null && ids.length > 0 ? model.getColumnText(ids[0], null) : null;
    }

    // header and cells

    public void bindHeaderView(TextView headerView) {
        bindView(headerView);
    }

    public void bindView(TextView headerView) {
        if (headerView != null) {
            headerView.setText(cellText());
            headerView.setGravity(cellGravity());
        }
    }

    public RowHolder createHolder(View view, boolean hasHolders) {
        return createHolder(view);
    }

    public RowHolder createHolder(View view) {
        return createViewHolder(view);
    }

    public RowHolder createViewHolder(View view) {
        return createRowHolder(view);
    }

    /**
     * The default cell shows getValue in the column's text view.
     */
    public RowHolder createRowHolder(View view) {
        return new TextCellHolder(view, getTextViewId()) {
            @Override
            public String formatValue(BaseColumnModel model) {
                Object value = getValue(model);
                return value != null ? value.toString() : "";
            }
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_key + "]";
    }
}
