package cylerel.shared.ui.table;

import control.Record;

import expander.ExpanderData;

/**
 * The legs data of a table row whose contract may be a combo: the row's record, and whether it
 * has legs (the positions table shows its legs label then).
 */
public class LegsRowData implements ExpanderData {
    private final Contract m_contract;

    public LegsRowData(Record record) {
        m_contract = new Contract(record);
    }

    public Contract getContract() {
        return m_contract;
    }

    @Override
    public String getKey() {
        return m_contract.record.conidExch();
    }

    @Override
    public boolean matchesKey(Object other) {
        return other != null && other.equals(getKey());
    }

    @Override
    public void recycle() {
    }

    @Override
    public String describe() {
        return "LegsRowData[" + getKey() + ", legs=" + m_contract.getLegsInfo().hasLegs() + "]";
    }

    /** The row's contract. */
    public static class Contract {
        public final Record record;

        Contract(Record record) {
            this.record = record;
        }

        public LegsInfo getLegsInfo() {
            return new LegsInfo(record);
        }
    }

    /** The legs of a contract (a combo has some). */
    public static class LegsInfo {
        private final Record m_record;

        LegsInfo(Record record) {
            m_record = record;
        }

        public boolean hasLegs() {
            return m_record != null && !m_record.getLegsList().isEmpty();
        }
    }
}
