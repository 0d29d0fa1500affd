package cylerel.shared.ui.table;

import android.view.View;

import clarificationui.ClarificationView;

import crypto.ContractClarificationOrigin;

import cylerel.activity.trades.ClarificationRow;

import model.BaseColumnModel;

/**
 * The single column of the live orders list's clarification row: it shows the clarification of the
 * row's product type (as for positions), two lines until tapped; the row's listener hears the
 * line being expanded or collapsed.
 */
public class CancelRowFactory extends TableColumn {

    public CancelRowFactory() {
        super("clarification", 100);
    }

    @Override
    public RowHolder createRowHolder(View view) {
        return new RowHolder(view) {
            private final ClarificationView m_clarification = new ClarificationView(view, 2);

            @Override
            public void bind(BaseColumnModel model) {
                if (model instanceof ClarificationRow) {
                    ClarificationRow row = (ClarificationRow) model;
                    m_clarification.setToggleListener(row.getListener());
                    m_clarification.show(row.getSecType(), ContractClarificationOrigin.POSITION);
                }
            }
        };
    }
}
