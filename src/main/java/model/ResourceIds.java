package model;

/** Marks the table models whose rows stand for a contract record (BaseRecordModel). */
public interface ResourceIds {
}
