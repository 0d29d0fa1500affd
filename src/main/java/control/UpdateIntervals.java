package control;

/** How often a record's quote is wanted: one snapshot, or streamed. */
public enum UpdateIntervals {
    SNAPSHOT,
    STREAMING
}
