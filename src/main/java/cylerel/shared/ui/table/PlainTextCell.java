package cylerel.shared.ui.table;

import android.content.res.ColorStateList;
import android.view.View;

import control.ContractInfo;
import model.BaseColumnModel;
import model.BaseRecordModel;

/**
 * Text cell for a value of the row's contract record, with the column's gravity. A colour set
 * with setColor (0 for none) or given by getColumnWidth is applied after each bind.
 */
public abstract class PlainTextCell extends TextCellHolder {
    private int m_color;
    private final ColorStateList m_textColors;

    public PlainTextCell(View item, int viewId, int gravity) {
        super(item, viewId);
        m_textColors = getValueView().getTextColors();
        if (gravity != 0) {
            getValueView().setGravity(gravity);
        }
        getValueView().setClickable(isClickable());
        getValueView().setTextIsSelectable(isSelectable());
    }

    public abstract String formatValue(ContractInfo contractInfo);

    @Override
    public String formatValue(BaseColumnModel model) {
        ContractInfo ci = getRecord(model);
        String text = ci != null ? formatValue(ci) : null;
        return text != null ? text : "";
    }

    public ContractInfo getRecord(BaseColumnModel row) {
        return BaseTableColumn.contractOf(row);
    }

    @Override
    public void bind(BaseColumnModel model) {
        super.bind(model);
        int color = m_color != 0 ? m_color : getColumnWidth(model);
        if (color != 0) {
            getValueView().setTextColor(color);
        } else if (m_colorBySign) {
            // a zero or non-number value shows the cell's own colour, not an earlier row's sign colour
            getValueView().setTextColor(m_textColors);
        }
        if (m_colorBySign) {
            colorBySign();
        }
    }

    /**
     * Text colour for the row; 0 keeps the current one.
     */
    public int getColumnWidth(BaseColumnModel row) {
        return 0;
    }

    public void setColor(int color) {
        m_color = color;
        if (color != 0) {
            getValueView().setTextColor(color);
        }
    }

    public static final int POSITIVE_COLOR = 0xFF00A050;
    public static final int NEGATIVE_COLOR = 0xFFD50000;

    private boolean m_colorBySign;

    /**
     * The value (of this record) is coloured by its sign once shown: negative red, positive
     * green, zero or no number unchanged.
     */
    public void applyColor(ContractInfo record) {
        m_colorBySign = true;
    }

    private void colorBySign() {
        CharSequence text = getValueView().getText();
        String t = text != null ? text.toString().trim().replace(",", "") : "";
        try {
            double v = Double.parseDouble(t);
            if (v < 0) {
                getValueView().setTextColor(NEGATIVE_COLOR);
            } else if (v > 0) {
                getValueView().setTextColor(POSITIVE_COLOR);
            }
        } catch (NumberFormatException e) {
            // not a number: colour unchanged
        }
    }

    public float getTextSize() {
        return getTextSize2();
    }

    /**
     * True when the cell keeps its width whatever text it shows.
     */
    public boolean keepsLayout() {
        return false;
    }

    public boolean isEditable(BaseRecordModel model) {
        return false;
    }

    /**
     * True when taps on the value go to the cell rather than the row.
     */
    public boolean isClickable() {
        return false;
    }

    /**
     * True when the value's text can be selected and copied.
     */
    public boolean isSelectable() {
        return false;
    }
}
