package cylerel.shared.ui.table;

import android.widget.TextView;

import java.util.Map;

/**
 * Header cells whose text is cut show the column's full title as a tooltip on long press.
 */
public final class ColumnTooltips {

    private ColumnTooltips() {
    }

    /**
     * headers maps each column to its header text view.
     */
    public static void attach(Map headers, TableHost host) {
        for (Object o : headers.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            TableColumn column = (TableColumn) entry.getKey();
            TextView header = (TextView) entry.getValue();
            String title = column.getHeaderText();
            if (header != null && title != null && !title.isEmpty()) {
                header.setTooltipText(title);
            }
        }
    }
}
