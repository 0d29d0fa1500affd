package cylerel.activity.trades;

import android.view.View;

import clarificationui.ClarificationView;

import crypto.ContractClarificationOrigin;

import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;

import model.BaseColumnModel;

/**
 * The one column of the trades table's notification row (TradesTableRow.NotificationRow): the
 * clarification of the row's crypto symbol, collapsed to two lines; expanding or collapsing it is
 * reported to the row's action.
 */
public class TradesNotificationColumn extends TableColumn {
    private static final int COLLAPSED_LINES = 2;

    @Override
    public RowHolder createViewHolder(View view) {
        final ClarificationView clarification = new ClarificationView(view, COLLAPSED_LINES);
        return new RowHolder(view) {
            @Override
            public void update(BaseColumnModel model) {
                if (model instanceof TradesTableRow.SpecialRow) {
                    TradesTableRow.SpecialRow row = (TradesTableRow.SpecialRow) model;
                    clarification.setToggleListener(row.getAction());
                    clarification.show(row.getText(), ContractClarificationOrigin.POSITION);
                }
            }
        };
    }
}
