package cylerel.activity.contractdetails2;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.contract.ConidExchange;
import control.Control;
import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;
import fields.FieldIds;
import fields.FieldSet;
import model.BaseColumnModel;
import rows.BaseTableRow;
import util.StringUtils;

/**
 * The data of the related positions table: the positions related to the contract. setConid names
 * the position record (conid of the contract's RELATED_POSITIONS field, for an account); its own
 * RELATED_POSITIONS value lists the related positions (entries ENTRY_SEP apart, each conidEx up to
 * the group separator). Each becomes a RelatedPositionsTableRow streaming its record while the
 * model is subscribed; the rows show in the attached table.
 */
public class RelatedPositionsTableModel extends cylerel.shared.ui.table.TableBase implements RecordListener {
    private static final FieldSet FIELDS = new FieldSet(FieldIds.RELATED_POSITIONS);

    private final Map<String, RelatedPositionsTableRow> m_rows = new LinkedHashMap<>();
    private BaseTableRow m_adapter;
    private String m_conid;
    private Object m_account;
    private Record m_positionRecord;
    private boolean m_subscribed;

    public RelatedPositionsTableModel(BaseTableRow adapter) {
        super(adapter);
        m_adapter = adapter;
    }

    /** The table the rows show in. */
    public void setAdapter(BaseTableRow adapter) {
        m_adapter = adapter;
        showRows();
    }

    /** The position record of the related positions (conid) for the account; a change starts over. */
    public synchronized void setConid(String conid, Object account) {
        if (StringUtils.areEqual(m_conid, conid) && (m_account == null ? account == null : m_account.equals(account))) {
            return;
        }
        boolean subscribed = m_subscribed;
        unsubscribe();
        m_conid = conid;
        m_account = account;
        clearRows();
        if (subscribed) {
            subscribe(true);
        }
    }

    public synchronized int getRowCount() {
        return m_rows.size();
    }

    /** Streams the position record and the rows' records (fresh: asks for the current values too). */
    public synchronized void subscribe(boolean fresh) {
        m_subscribed = true;
        if (m_positionRecord == null && StringUtils.isNotEmpty(m_conid)) {
            m_positionRecord = Control.getInstance().buildRecordForRequest(new ConidExchange(m_conid));
            if (m_positionRecord != null && m_positionRecord.addListener(this, true)) {
                Control.getInstance().sendRecordUpdate(m_positionRecord);
            }
        }
        for (RelatedPositionsTableRow row : m_rows.values()) {
            if (row.attachRecord() != null && fresh) {
                Control.getInstance().sendRecordUpdate(row.record());
            }
        }
        if (fresh && m_positionRecord != null) {
            onRecordChanged(m_positionRecord);
        }
    }

    public synchronized void unsubscribe() {
        m_subscribed = false;
        Record positionRecord = m_positionRecord;
        m_positionRecord = null;
        if (positionRecord != null && positionRecord.removeListener(this, true)) {
            Control.getInstance().sendRecordUpdate(positionRecord);
        }
        for (RelatedPositionsTableRow row : m_rows.values()) {
            unsubscribeRow(row, false);
        }
    }

    /** Shows the rows again (full: asks the records for their current values too). */
    public void refresh(boolean full) {
        if (full) {
            List<RelatedPositionsTableRow> rows;
            synchronized (this) {
                rows = new ArrayList<>(m_rows.values());
            }
            for (RelatedPositionsTableRow row : rows) {
                Control.getInstance().sendRecordUpdate(row.record());
            }
        }
        showRows();
    }

    /** The section came into view: its table shows the rows. */
    public void onSectionShown() {
        showRows();
    }

    /** A row's record changed: the table redraws it. */
    public void onRowChanged(RelatedPositionsTableRow row) {
        BaseTableRow adapter = m_adapter;
        if (adapter != null) {
            adapter.updateRow(row);
        }
    }

    @Override
    public FieldSet getFieldSet() {
        return FIELDS;
    }

    /** The position record's list changed: the rows follow it (kept rows keep their records). */
    @Override
    public void onRecordChanged(Record record, FieldIdSnapshot changed) {
        onRecordChanged(record);
    }

    @Override
    public void onRecordChanged(Record record) {
        List<String> conidExs = splitGroupedPositions(record.getString(FieldIds.RELATED_POSITIONS));
        synchronized (this) {
            if (record != m_positionRecord) {
                return;
            }
            Map<String, RelatedPositionsTableRow> old = new LinkedHashMap<>(m_rows);
            m_rows.clear();
            for (String conidEx : conidExs) {
                RelatedPositionsTableRow row = old.remove(conidEx);
                if (row == null) {
                    row = new RelatedPositionsTableRow(this, conidEx);
                    if (m_subscribed && row.attachRecord() != null) {
                        Control.getInstance().sendRecordUpdate(row.record());
                    }
                }
                m_rows.put(conidEx, row);
            }
            for (RelatedPositionsTableRow gone : old.values()) {
                unsubscribeRow(gone, true);
            }
        }
        showRows();
    }

    /** The entries of the position record's list: each up to its group separator. */
    public List<String> splitGroupedPositions(String positions) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotEmpty(positions)) {
            for (String entry : StringUtils.split(positions, FixUtils.ENTRY_SEP)) {
                int group = entry.indexOf(FixUtils.GRP_SEP);
                String conidEx = group >= 0 ? entry.substring(0, group) : entry;
                if (StringUtils.isNotEmpty(conidEx) && !result.contains(conidEx)) {
                    result.add(conidEx);
                }
            }
        }
        return result;
    }

    private void clearRows() {
        synchronized (this) {
            for (RelatedPositionsTableRow row : m_rows.values()) {
                unsubscribeRow(row, true);
            }
            m_rows.clear();
        }
        showRows();
    }

    private static void unsubscribeRow(RelatedPositionsTableRow row, boolean forGood) {
        Record record = row.detachRecord(forGood);
        if (record != null) {
            Control.getInstance().sendRecordUpdate(record);
        }
    }

    private void showRows() {
        BaseTableRow adapter = m_adapter;
        if (adapter == null) {
            return;
        }
        List<BaseColumnModel> rows;
        synchronized (this) {
            rows = new ArrayList<BaseColumnModel>(m_rows.values());
        }
        setRows(rows);
        adapter.setRows(rows);
    }
}
