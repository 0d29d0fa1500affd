/*
 * Shows a contract's symbol and its dividend yield, amount and date in four text views built in
 * code. The record comes from the ContractDetailsData in the intent when it has one, otherwise it
 * is built from the conidExchange extra; with neither the activity finishes. While resumed a
 * listener for FIELDS sits on the record, and each change is redrawn on the UI thread.
 */
package cylerel.impact.dividends;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contract.ConidExchange;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import control.RecordListener;
import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.BaseSubscription;
import fields.FieldIds;
import fields.FieldSet;
import util.StringUtils;

/**
 * The dividends of a contract (opened from the impact market data section with the contract's
 * conidExchange and ContractDetailsData extras): its dividend yield, last amount and date, kept
 * live from the contract's record while shown.
 */
public class DividendsActivity extends BaseActivity<BaseSubscription> {
    public static final String EXTRA_CONID_EXCHANGE = "cylerel.activity.conidExchange";
    /**
     * The fields the listener asks the record for; show reads the same four.
     */
    static final FieldSet FIELDS = new FieldSet(FieldIds.SYMBOL, FieldIds.DIVIDEND_YIELD, FieldIds.DIVIDEND_AMOUNT, FieldIds.DIVIDEND_DATE);

    private Record m_record;
    private TextView m_symbol;
    private TextView m_yield;
    private TextView m_amount;
    private TextView m_date;
    private final RecordListener m_listener = new RecordListener() {
        @Override
        public FieldSet getFieldSet() {
            return FIELDS;
        }

        @Override
        public void onRecordChanged(final Record record) {
            // show touches views, so each change goes through runOnUiThread.
            runOnUiThread(() -> show(record));
        }
    };

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        ContractDetailsData data = ContractDetailsData.fromIntent(getIntent());
        // Picks the record in order: the data's record, else one built from a non-empty conidEx,
        // else null; for example no data and an empty extra gives null and the activity finishes.
        String conidEx = data != null ? data.conidEx() : getIntent().getStringExtra(EXTRA_CONID_EXCHANGE);
        m_record = data != null && data.record() != null ? data.record()
                : StringUtils.isEmpty(conidEx) ? null : Control.getInstance().buildRecordForRequest(new ConidExchange(conidEx));
        if (m_record == null) {
            // Returning here leaves m_record null, so onResumeGuarded and onPauseGuarded skip the
            // listener.
            finish();
            return;
        }
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        m_symbol = add(panel);
        m_yield = add(panel);
        m_amount = add(panel);
        m_date = add(panel);
        setContentView(panel);
        // Shows the values the record already has before the listener is added.
        show(m_record);
    }

    private TextView add(LinearLayout panel) {
        TextView view = new TextView(this);
        panel.addView(view);
        return view;
    }

    void show(Record record) {
        m_symbol.setText(record.getSymbol());
        m_yield.setText(orDash(record.getString(FieldIds.DIVIDEND_YIELD)));
        m_amount.setText(orDash(record.getDividendAmount()));
        m_date.setText(orDash(record.getDividendDate()));
    }

    private static String orDash(String value) {
        // Empty values show a dash instead of a blank line.
        return StringUtils.isEmpty(value) ? "-" : value;
    }

    @Override
    public void onResumeGuarded() {
        // The record update is sent only when addListener returns true; onPauseGuarded does the
        // same with removeListener.
        if (m_record != null && m_record.addListener(m_listener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    @Override
    public void onPauseGuarded() {
        if (m_record != null && m_record.removeListener(m_listener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }
}
