package cylerel.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

import resources.ViewIds;

/**
 * Rows that show an item as a title line with a detail line under it (the column chooser's preview
 * rows, cylerel.shared.columnchooser.ColumnRowHolder). Only the row holder is written so far.
 */
public class DetailRowAdapter {

    /**
     * A row with a title (ViewIds.title) and a detail line (ViewIds.subtitle, hidden while empty). By
     * default the title shows the model's label and the detail line nothing.
     */
    public static class TitledRowHolder extends RowHolder {
        private final TextView m_titleView;
        private final TextView m_detailView;
        private final int m_gravity;

        public TitledRowHolder(View view) {
            super(view);
            View title = view.findViewById(ViewIds.title);
            View detail = view.findViewById(ViewIds.subtitle);
            m_titleView = title instanceof TextView ? (TextView) title : null;
            m_detailView = detail instanceof TextView ? (TextView) detail : null;
            m_gravity = m_titleView != null ? m_titleView.getGravity() : Gravity.START;
        }

        public TextView getTitleView() {
            return m_titleView;
        }

        /** The title's own gravity (as the row layout sets it). */
        public int getGravity() {
            return m_gravity;
        }

        public void applyGravity(int gravity) {
            if (m_titleView != null) {
                m_titleView.setGravity(gravity);
            }
        }

        public void setDescription(String text) {
            if (m_titleView != null) {
                m_titleView.setText(text);
            }
        }

        public void setDetailText(CharSequence text) {
            BaseUIUtil.setTextOrHide(m_detailView, text);
        }

        @Override
        public void bind(BaseColumnModel model) {
            setDescription(model != null ? model.getLabel() : null);
            setDetailText(null);
        }
    }
}
