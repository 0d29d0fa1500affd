package history;

/** Which way a chart request moves from the data already shown: not at all, or back in time. */
public enum TimeSeriesPan {
    NONE,
    BACKWARD;

    public boolean isPan() {
        return this != NONE;
    }
}
