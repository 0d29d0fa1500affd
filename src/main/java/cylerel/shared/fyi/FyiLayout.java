package cylerel.shared.fyi;

import android.graphics.Typeface;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableLayout;
import feature.fyi.lib.model.FYINotification;
import model.BaseColumnModel;

/**
 * Layout of the FYI list: rows of layout fyi_row (title, date, and the notification's text when
 * the row is opened), no columns of their own.
 */
public class FyiLayout extends TableLayout {

    public static final int ROW_LAYOUT = R.layout.fyi_row;

    public FyiLayout() {
        super("fyi", LayoutType.OTHER, new ArrayList());
    }

    /**
     * Binds an FYI row: unread titles are bold; an opened row shows the HTML text, and a long
     * press on it asks for the extended text.
     */
    public static class FyiRowHolder extends RowHolder {
        private final FyiSubscription m_subscription;
        private final TextView m_title;
        private final TextView m_date;
        private final TextView m_body;

        public FyiRowHolder(View view, FyiSubscription subscription) {
            super(view);
            m_subscription = subscription;
            m_title = view.findViewById(R.id.fyi_row_title);
            m_date = view.findViewById(R.id.fyi_row_date);
            m_body = view.findViewById(R.id.fyi_row_body);
        }

        @Override
        public void bindRow(BaseColumnModel model) {
            if (!(model instanceof FyiTableRow) || m_title == null) {
                return;
            }
            final FyiTableRow row = (FyiTableRow) model;
            FYINotification fyi = row.getFyi();
            m_title.setText(fyi.getTitle());
            m_title.setTypeface(null, fyi.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            if (m_date != null) {
                m_date.setText(fyi.getTime() > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", fyi.getTime()) : "");
            }
            if (m_body != null) {
                boolean opened = row.getState() == FyiTableRow.FyiRowState.OPENED;
                m_body.setVisibility(opened ? View.VISIBLE : View.GONE);
                m_body.setText(opened && fyi.getHtml() != null ? Html.fromHtml(fyi.getHtml(), Html.FROM_HTML_MODE_COMPACT) : "");
                m_body.setOnLongClickListener(opened && m_subscription != null ? v -> {
                    m_subscription.showExtendedHtml(row.getKey());
                    return true;
                } : null);
            }
        }
    }
}
