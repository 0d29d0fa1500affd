/*
 * Base for text-only columns in the related positions table. Subclasses supply a title and the
 * text for each row. Each cell gets a holder that binds a RelatedPositionsTableRow by setting its
 * text and color, using getCellColor when it is non-null and the column's default text color
 * otherwise.
 */
package cylerel.activity.contractdetails2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import align.Alignment;

import cylerel.app.R;
import cylerel.shared.ui.table.ColumnRenderer;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

public abstract class TextColumnBase extends TableColumn implements ColumnRenderer {

    public abstract String getTitle();
    public abstract CharSequence getCellText(RelatedPositionsTableRow row, Context context);

    /**
     * Null means the default text color; subclasses override this to color individual cells.
     */
    public Integer getCellColor(RelatedPositionsTableRow row, Context context) {
        return null;
    }

    public TextColumnBase(String key, int minWidth, int widthWeight, String... headerExtraRowTitles) {

        // Every subclass gets COLUMN_0 as its id and the related_pos_text_cell layout unless it
        // sets another.
        super(key, minWidth, widthWeight, R.id.COLUMN_0, headerExtraRowTitles);
        setLayoutId(R.layout.related_pos_text_cell);
        setTextViewId(R.id.TEXT);
        setAlignment(Alignment.LEFT);
    }

    @Override
    public RowHolder createHolder(View cellView) {
        return new TextCellHolder(cellView, getTitle());
    }

    public class TextCellHolder extends RowHolder {
        public final TextView textView;

        public TextCellHolder(View cellView, String title) {
            super(cellView);
            // The text view id is read when each holder is created, so a subclass must change it
            // beforehand, as its constructor does.
            textView = (TextView) BaseUIUtil.F0(cellView, TextColumnBase.this.getTextViewId());
            textView.setTextColor(getTextColor());
            BaseUIUtil.h(textView, null, title);
        }

        @Override
        public void bind(BaseColumnModel model) {
            // Rows of any other model type are left unbound, keeping whatever the view showed
            // before.
            if (!(model instanceof RelatedPositionsTableRow)) return;

            RelatedPositionsTableRow relatedPositionsRow = (RelatedPositionsTableRow) model;
            textView.setText(getCellText(relatedPositionsRow, textView.getContext()));

            Integer color = getCellColor(relatedPositionsRow, textView.getContext());
            // Falls back to the default color when getCellColor returns null, so a reused view
            // does not keep an earlier row's color.
            textView.setTextColor(color != null ? color : getTextColor());
        }
    }
}
