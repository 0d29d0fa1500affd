package cylerel.shared.columnchooser;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import app.broker.ColumnTitleProvider;
import app.columns2.ColumnValueAdapter;
import control.ContractInfo;
import cylerel.shared.ui.table.BaseTableColumn;
import cylerel.shared.ui.table.TableColumn;
import model.BaseColumnModel;

/**
 * A column defined by the web app's column chooser: its key and title, its sort keys and its
 * options. Its values are read from the row by field key.
 */
public class WebAppColumn extends TableColumn {

    /**
     * The column's options (e.g. slow sorting) as the web app sent them.
     */
    public static final class OptionsData {
        private final List m_items;

        public OptionsData(List items) {
            m_items = items != null ? items : new ArrayList();
        }

        public List getItems() {
            return m_items;
        }
    }

    private final int m_fieldId;
    private final String m_sortKey;
    private final String m_webSortKey;
    private final OptionsData m_options;

    public WebAppColumn(String key, String title, int fieldId, String sortKey, String webSortKey, List options) {
        super(key, Integer.MAX_VALUE, Gravity.END, -1, title);
        m_fieldId = fieldId;
        m_sortKey = sortKey;
        m_webSortKey = webSortKey;
        m_options = new OptionsData(options);
    }

    public static boolean hasWebAppColumn(List columns) {
        for (Object c : columns) {
            if (c instanceof WebAppColumn) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[] {m_fieldId};
    }

    public String getSortKey() {
        return m_sortKey;
    }

    public String getWebSortKey() {
        return m_webSortKey != null ? m_webSortKey : m_sortKey;
    }

    public OptionsData getOptionsData() {
        return m_options;
    }

    /**
     * The row's value of the field named fieldKey (a FieldIds name), null when the row has no
     * contract record.
     */
    public String fieldValue(BaseColumnModel model, String fieldKey, ColumnDescriptor descriptor) {
        ContractInfo record = model instanceof ColumnValueAdapter
            ? ((ColumnValueAdapter) model).record
            : BaseTableColumn.contractOf(model);
        return record != null ? record.fieldValue(fieldKey) : null;
    }

    /**
     * The row's text for this column: from the row itself when it provides column texts, else
     * the record's value of the column's field.
     */
    public String titleValue(BaseColumnModel model, ColumnDescriptor descriptor) {
        if (model instanceof ColumnTitleProvider) {
            return model.getColumnText(m_fieldId, descriptor);
        }
        ContractInfo record = BaseTableColumn.contractOf(model);
        return record != null ? record.getString(m_fieldId) : null;
    }
}
