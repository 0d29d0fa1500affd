package cylerel.activity.contractdetails2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import contractdetails.ContractDetailsHolder;
import control.Record;
import cylerel.app.R;
import cylerel.shared.util.BaseUIUtil;

/**
 * The market data section's table: a label and value row per market field, added to the section's content.
 * update(record, marketState) fills the values (a field without a value hides its row) and colours them by the
 * market state (5 halted, 6 frozen, as MarketDataSection.MarketDataFieldView).
 */
public class ContractDetailsFlagsTable {
    private final List<ContractDetailsMarketField> m_fields = new ArrayList<>();
    private final List<View> m_rows = new ArrayList<>();
    private final List<TextView> m_values = new ArrayList<>();
    private final int m_primaryTextColor;
    private final int m_haltedFgColor;
    private final int m_frozenFgColor;

    public ContractDetailsFlagsTable(ContractDetailsHost host, ContractDetailsHolder data, List<ContractDetailsMarketField> fields, ViewGroup container) {
        Context context = container.getContext();
        m_primaryTextColor = BaseUIUtil.getThemeColor(context, R.attr.primary_text);
        m_haltedFgColor = BaseUIUtil.getThemeColor(context, R.attr.halted_fg);
        m_frozenFgColor = BaseUIUtil.getThemeColor(context, R.attr.frozen_fg);
        // A new table (the contract type changed) replaces the old one's rows.
        container.removeAllViews();
        for (ContractDetailsMarketField field : fields) {
            m_fields.add(field);
            m_values.add(addHiddenRow(container, context.getText(field.labelResourceId()), m_rows));
        }
    }

    /**
     * Adds a hidden row of a label and its value to the list (the row also goes to rows) and returns the
     * row's value view; the row shows once the value is known.
     */
    static TextView addHiddenRow(ViewGroup list, CharSequence labelText, List<View> rows) {
        Context context = list.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView label = new TextView(context);
        label.setText(labelText);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView value = new TextView(context);
        row.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setVisibility(View.GONE);
        list.addView(row);
        rows.add(row);
        return value;
    }

    public void update(Record record, int marketState) {
        int color = marketState == 5 ? m_haltedFgColor : marketState == 6 ? m_frozenFgColor : m_primaryTextColor;
        for (int i = 0; i < m_fields.size(); i++) {
            ContractDetailsMarketField field = m_fields.get(i);
            TextView value = m_values.get(i);
            value.setText(field.recordValue(record));
            value.setTextColor(color);
            m_rows.get(i).setVisibility(field.visibleInUI(record) ? View.VISIBLE : View.GONE);
        }
    }
}
