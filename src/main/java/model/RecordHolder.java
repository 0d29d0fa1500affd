package model;

import control.Record;

/** A table row that stands for one record (a contract's market data). */
public interface RecordHolder {
    /** The row's record. */
    Record rowRecord();
}
