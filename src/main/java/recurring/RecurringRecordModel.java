/*
 * Column-model row pairing a fixed RecurringInvestment with a Record; setRecord can replace the
 * record, while the investment stays the one given at construction.
 */
package recurring;

import control.Record;

import cylerel.shared.recurringinvestment.RecurringInvestment;

import model.BaseColumnModel;

public final class RecurringRecordModel extends BaseColumnModel {

    public final RecurringInvestment investment;
    public Record record;

    public RecurringRecordModel(RecurringInvestment investment, Record record) {
        this.investment = investment;
        this.record = record;
    }

    public final Record getRecord() {
        return record;
    }

    public final RecurringInvestment getInvestment() {
        return investment;
    }

    public final void setRecord(Record r) {
        record = r;
    }
}
