package cylerel.activity.contractdetails;

import android.view.View;
import android.widget.TextView;

import control.Record;

import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

import util.StringUtils;

/**
 * The value row of a position: the position's market value and its P&L (label: the record's P&L mode), in the views
 * position_market_value, position_pnl and position_pnl_label of the row's root.
 */
public abstract class PositionValueRowBase {
    /** Column bit of hideColumns: the P&L column. */
    public static final int PNL_COLUMN = 1;

    private final View m_root;
    private final TextView m_marketValue;
    private final TextView m_pnl;
    private final TextView m_pnlLabel;

    public PositionValueRowBase(View root) {
        m_root = root;
        m_marketValue = root.findViewById(R.id.position_market_value);
        m_pnl = root.findViewById(R.id.position_pnl);
        m_pnlLabel = root.findViewById(R.id.position_pnl_label);
    }

    /** The row follows the record: its P&L column is hidden while the record has no P&L. */
    public void updateRecord(Record record) {
        hideColumns(record, record.hasPnl() ? 0 : PNL_COLUMN);
    }

    /** Hides the columns whose bits are set (PNL_COLUMN). */
    public void hideColumns(Record record, int fields) {
        boolean pnlHidden = (fields & PNL_COLUMN) != 0;
        BaseUIUtil.setVisible(m_pnl, !pnlHidden);
        BaseUIUtil.setVisible(m_pnlLabel, !pnlHidden);
    }

    /** The market value in the position's currency ("18,950.00 USD"). */
    public void setMarketValue(String value, String currency) {
        if (m_marketValue != null) {
            m_marketValue.setText(StringUtils.isEmpty(value) ? "" : StringUtils.isEmpty(currency) ? value : value + " " + currency);
        }
    }

    /** The P&L (coloured by its sign) with the P&L mode as its label; shown only when visible. */
    public void setPnl(String pnl, boolean visible, int screenMode, String pnlMode) {
        BaseUIUtil.setVisible(m_pnl, visible);
        BaseUIUtil.setVisible(m_pnlLabel, visible);
        if (!visible || m_pnl == null) {
            return;
        }
        m_pnl.setText(pnl != null ? pnl : "");
        if (StringUtils.isNotEmpty(pnl)) {
            m_pnl.setTextColor(BaseUIUtil.getColorForValue(pnl, m_root.getContext()));
        }
        if (m_pnlLabel != null && StringUtils.isNotEmpty(pnlMode)) {
            m_pnlLabel.setText(pnlMode);
        }
    }

    public View getRoot() {
        return m_root;
    }
}
