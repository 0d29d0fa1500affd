/*
 * One row of a related-positions table, backed by a Control record built from a conid-exchange
 * string. The constructor registers rowDataProvider, which asks for ROW_FIELDS, on the record.
 * attachRecord also registers the row itself, whose field set is rowData as filled by replaceRows.
 * Record changes reach the owning table model through onRowChanged. detachRecord always removes
 * the row listener, and removes the provider as well when sendForCode is true.
 */
package cylerel.activity.contractdetails2;

import app.contract.ConidExchange;
import contractdetails.ContractDetailsHolder;
import control.Control;
import control.FieldIdSnapshot;
import control.Record;
import control.RecordListener;
import fields.FieldIds;
import fields.FieldSet;
import cylerel.activity.portfolio.ObreDexBase;
import model.RecordHolder;

import java.util.List;

import util.StringUtils;

public class RelatedPositionsTableRow extends ObreDexBase implements RecordListener, RecordHolder {
    public final Record record;
    public final FieldSet rowData = new FieldSet();
    public final RelatedPositionsTableModel table;
    public static final String AT_SYMBOL = Character.toString('@');

    /**
     * Returns a fresh ROW_FIELDS set on each call.
     */
    public final RecordListener rowDataProvider = new RecordListener() {

        @Override
        public FieldSet getFieldSet() {
            return new FieldSet(FieldIds.ROW_FIELDS);
        }
    };

    public RelatedPositionsTableRow(RelatedPositionsTableModel table, String conidExchange) {
        this.table = table;
        this.record = Control.getInstance().buildRecordForCode(new ConidExchange(conidExchange), "0");
        record.addListener(rowDataProvider, true);
    }

    @Override
    public void onRecordChanged(Record record, FieldIdSnapshot fieldsChanged) {
        table.onRowChanged(this);
    }

    @Override // RecordListener
    public FieldSet getFieldSet() {
        return rowData;
    }

    /**
     * Clears and refills the same instance, so whatever holds getFieldSet's result sees the new
     * contents.
     */
    public void replaceRows(List rows) {
        rowData.clear();
        rowData.addAll(rows);
    }

    @Override
    public String toString() {
        return "RelatedPositionsTableRow[record=" + record + ']';
    }

    @Override
    public Record record() {
        return record;
    }

    /**
     * Falls back to record.title() when the contract-details title is empty.
     */
    public String getDisplayText() {
        String displayText = ContractDetailsHolder.title(record);
        if (!StringUtils.isNotEmpty(displayText)) {
            displayText = record.title();
        }
        return displayText;
    }

    @Override
    public Record rowRecord() {
        return record;
    }

    /**
     * Returns null when addListener reports the listener was not added.
     */
    public Record attachRecord() {
        return record.addListener(this, true) ? record : null;
    }

    public Record detachRecord(boolean sendForCode) {
        if (sendForCode) {
            record.removeListener(rowDataProvider, true);

        }
        record.removeListener(this, true);
        return record;
    }
}
