package model;

/**
 * Marks the models of rows that show a contract record (BaseRecordModel); not the platform
 * services interface fields.ResourceIds.
 */
public interface ResourceIds {
}
