package cylerel.activity.contractdetails2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.contract.ConidExchange;
import contractdetails.ContractDetailsData;
import control.Control;
import control.Record;
import control.RecordListener;
import fields.FieldIds;
import fields.FieldSet;
import cylerel.activity.base.BaseActivity;
import cylerel.activity.contractdetails.ContractDetailsView;
import cylerel.shared.activity.base.BaseSubscription;
import util.StringUtils;

/**
 * The contract details screen: the contract of the intent's ContractDetailsData (or of its
 * conidExchange extra) with its quote panel kept live from the record while the screen is shown.
 * A screen started without a contract closes at once.
 */
public class ContractDetailsActivity2 extends BaseActivity<BaseSubscription> implements ContractDetailsView {
    public static final String EXTRA_CONID_EXCHANGE = "cylerel.activity.conidExchange";

    private Record m_record;
    private ContractInfoPanel m_infoPanel;
    private boolean m_childNavigation;
    /** The screen's sections by key: each registers when it is built and leaves when destroyed. */
    private final Map<String, BaseCdSectionWrapper> m_sections = new HashMap<>();
    /** The orders table a section shows in the screen (bound while the screen is shown). */
    private ListView m_tableView;
    private ListAdapter m_tableAdapter;
    private final RecordListener m_recordListener = new RecordListener() {
        @Override
        public FieldSet getFieldSet() {
            return ContractInfoPanel.FIELDS;
        }

        @Override
        public void onRecordChanged(final Record record) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_infoPanel != null) {
                        m_infoPanel.update(record);
                    }
                }
            });
        }
    };

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        m_record = findRecord();
        if (m_record == null) {
            logger().err("No contract for contract details: " + getIntent());
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        scroll.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_infoPanel = new ContractInfoPanel(panel, this, m_record);
        setContentView(scroll);
    }

    /** The contract's record: the one the opener handed over, else Control's for the conidEx. */
    public Record findRecord() {
        ContractDetailsData data = ContractDetailsData.fromIntent(getIntent());
        if (data != null && data.record() != null) {
            return data.record();
        }
        String conidEx = data != null ? data.conidEx() : getIntent().getStringExtra(EXTRA_CONID_EXCHANGE);
        if (StringUtils.isEmpty(conidEx)) {
            return null;
        }
        return Control.getInstance().buildRecordForRequest(new ConidExchange(conidEx));
    }

    /** While a child screen (order ticket ...) is on top the quote keeps streaming. */
    @Override
    public void childNavigation(boolean child) {
        m_childNavigation = child;
    }

    @Override
    public void onResumeGuarded() {
        m_childNavigation = false;
        if (m_record != null) {
            if (m_record.addListener(m_recordListener, true)) {
                Control.getInstance().sendRecordUpdate(m_record);
            }
            m_infoPanel.update(m_record);
        }
    }

    @Override
    public void onPauseGuarded() {
        if (m_record != null && !m_childNavigation && m_record.removeListener(m_recordListener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    @Override
    public void onDestroyGuarded() {
        if (m_record != null && m_record.removeListener(m_recordListener, true)) {
            Control.getInstance().sendRecordUpdate(m_record);
        }
    }

    public Record record() {
        return m_record;
    }

    /** The section of the screen with that key (section id), or null when it is not shown. */
    public BaseCdSectionWrapper getSection(String key) {
        return m_sections.get(key);
    }

    void addSection(BaseCdSectionWrapper section) {
        m_sections.put(section.getKey(), section);
    }

    void removeSection(BaseCdSectionWrapper section) {
        if (m_sections.get(section.getKey()) == section) {
            m_sections.remove(section.getKey());
        }
    }

    /** The adapter of the orders table a section bound to the screen, null when none. */
    public ListAdapter adapter() {
        return m_tableAdapter;
    }

    /** A section shows its orders table in the screen: the list shows the adapter's rows while the screen is bound. */
    public void bindTable(ListView list, ListAdapter adapter) {
        m_tableView = list;
        m_tableAdapter = adapter;
        bindTable();
    }

    /** The table's list shows the adapter's rows again (the screen is shown). */
    public void bindTable() {
        if (m_tableView != null && m_tableView.getAdapter() != m_tableAdapter) {
            m_tableView.setAdapter(m_tableAdapter);
        }
    }

    /** The table's list lets go of the adapter (the screen is no longer shown). */
    public void unbindTable() {
        if (m_tableView != null) {
            m_tableView.setAdapter(null);
        }
    }

    /** The listener keeping the screen's quote panel live from the record. */
    public RecordListener recordListenable() {
        return m_recordListener;
    }

    /** The position held in the contract (negative: short), 0 when none or not known. */
    public double getPosition() {
        String position = m_record != null ? m_record.position() : null;
        if (StringUtils.isEmpty(position)) {
            return 0.0;
        }
        try {
            return Double.parseDouble(position.replace(",", "").trim());
        } catch (NumberFormatException e) {
            logger().err("Position not a number: " + position);
            return 0.0;
        }
    }

    public ContractInfoPanel infoPanel() {
        return m_infoPanel;
    }

    /**
     * The contract's heading and quote in the panel: symbol, description, last price with its
     * change, bid x ask. Views it finds in the panel by tag are reused; missing ones are added.
     */
    public static class ContractInfoPanel {
        public static final String SYMBOL = "cd_symbol";
        public static final String DESCRIPTION = "cd_description";
        public static final String LAST = "cd_last";
        public static final String CHANGE = "cd_change";
        public static final String BID_ASK = "cd_bid_ask";
        /** The fields the panel shows, streamed while it is shown. */
        public static final FieldSet FIELDS = new FieldSet(FieldIds.SYMBOL, FieldIds.CONTRACT_DESCRIPTION, FieldIds.LAST_PRICE,
                FieldIds.CHANGE, FieldIds.BID, FieldIds.ASK);

        private final TextView m_symbol;
        private final TextView m_description;
        private final TextView m_last;
        private final TextView m_change;
        private final TextView m_bidAsk;

        public ContractInfoPanel(View panel, Activity activity, Record record) {
            m_symbol = text(panel, activity, SYMBOL);
            m_description = text(panel, activity, DESCRIPTION);
            m_last = text(panel, activity, LAST);
            m_change = text(panel, activity, CHANGE);
            m_bidAsk = text(panel, activity, BID_ASK);
            m_symbol.setTextSize(22);
            m_last.setTextSize(18);
            if (record != null) {
                update(record);
            }
        }

        private static TextView text(View panel, Activity activity, String tag) {
            View found = panel.findViewWithTag(tag);
            if (found instanceof TextView) {
                return (TextView) found;
            }
            TextView view = new TextView(activity);
            view.setTag(tag);
            if (panel instanceof ViewGroup) {
                ((ViewGroup) panel).addView(view);
            }
            return view;
        }

        public void update(Record record) {
            m_symbol.setText(record.getSymbol());
            m_description.setText(record.contractDescription());
            m_last.setText(orDash(record.getLastPrice()));
            m_change.setText(orDash(record.getChangeText()));
            m_bidAsk.setText(orDash(record.getBid()) + " x " + orDash(record.getAsk()));
        }

        private static String orDash(String value) {
            return StringUtils.isEmpty(value) ? "-" : value;
        }

        public CharSequence lastText() {
            return m_last.getText();
        }

        public CharSequence symbolText() {
            return m_symbol.getText();
        }
    }
}
