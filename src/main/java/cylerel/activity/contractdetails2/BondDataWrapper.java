package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import control.Record;
import cylerel.activity.contractdetails.BondDataField;
import util.StringUtils;

/**
 * Rows of a bond's data (label and value, one per BondDataField) added to a container view;
 * update(record) fills the values, a row without a value is hidden.
 */
public class BondDataWrapper {
    /** How the values are shown: as the record's text, or (BOOLEAN_TYPE) a row per true flag, without a value. */
    public enum DataType {
        VALUE_TYPE,
        BOOLEAN_TYPE
    }

    private final List<BondDataField> m_fields;
    private final DataType m_type;
    private final List<TextView> m_valueViews = new ArrayList<>();
    private final List<View> m_rows = new ArrayList<>();

    public BondDataWrapper(Activity owner, View container, List<BondDataField> fields, DataType type) {
        m_fields = fields;
        m_type = type;
        if (owner == null || !(container instanceof ViewGroup)) {
            return;
        }
        LinearLayout list = new LinearLayout(owner);
        list.setOrientation(LinearLayout.VERTICAL);
        for (BondDataField field : fields) {
            m_valueViews.add(ContractDetailsFlagsTable.addHiddenRow(list, field.label(), m_rows));
        }
        ((ViewGroup) container).addView(list);
    }

    /** Shows the record's bond values; fields it has no value for stay hidden. */
    public void update(Record record) {
        if (record == null) {
            return;
        }
        for (int i = 0; i < m_valueViews.size(); i++) {
            String value = record.getString(m_fields.get(i).fieldId());
            boolean shown = hasValue(record, m_fields.get(i));
            m_valueViews.get(i).setText(m_type == DataType.BOOLEAN_TYPE ? null : value);
            m_rows.get(i).setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** The record has something to show for one of the fields (a text, or a true flag). */
    public boolean hasData(Record record) {
        if (record != null) {
            for (BondDataField field : m_fields) {
                if (hasValue(record, field)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasValue(Record record, BondDataField field) {
        String value = record.getString(field.fieldId());
        if (m_type == DataType.BOOLEAN_TYPE) {
            return "1".equals(value) || "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value);
        }
        return StringUtils.isNotEmpty(value);
    }
}
