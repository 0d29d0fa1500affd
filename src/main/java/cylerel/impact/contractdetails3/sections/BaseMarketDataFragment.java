package cylerel.impact.contractdetails3.sections;

import android.view.View;
import android.widget.TextView;

import app.contract.SecType;

import control.Record;

import cylerel.shared.activity.base.BaseSubscription;

import fields.FieldSet;

/**
 * Base of the market data sections of the contract details screen. A section hidden for the
 * contract is gone; otherwise each record update reaches updateUiFromRecordImpl. Sections that
 * show the underlying's data ask for its fields and get its records.
 */
public abstract class BaseMarketDataFragment<T extends BaseSubscription> extends BaseContractDetailsFragment<T> {
    private Record m_record;

    /** The sec type of the contract the last record update was for; UNKNOWN before any. */
    public SecType secType() {
        Record record = m_record;
        return SecType.fromCode(record != null ? record.getSecType() : null);
    }

    /** True when the section has nothing to show for the contract. */
    public abstract boolean isSectionHidden();

    public abstract void updateUiFromRecordImpl(Record record);

    @Override
    public void updateUiFromRecord(Record record) {
        m_record = record;
        boolean hidden = isSectionHidden();
        View view = getView();
        if (view != null) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
        if (!hidden) {
            updateUiFromRecordImpl(record);
        }
    }

    /** Shows the text in the view, when the layout has it. */
    public static void updateTextView(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /** The underlying's fields this section shows; none by default. */
    public FieldSet underlyingMktDataFlags() {
        return new FieldSet();
    }

    /** A record update of the contract's underlying. */
    public void updateFromUnderlyingRecordUi(Record record) {
    }

    /**
     * The number in a price text as the server formats it ("1,234.50", "C12.3"); Double.MAX_VALUE
     * (no value) for empty or unreadable text.
     */
    public double parsePrice(String text) {
        if (text == null) {
            return Double.MAX_VALUE;
        }
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '-') {
                number.append(c);
            }
        }
        try {
            return number.length() > 0 ? Double.parseDouble(number.toString()) : Double.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }
}
