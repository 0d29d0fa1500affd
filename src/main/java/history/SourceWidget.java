package history;

/** Which screen a chart request comes from (the server may size the history by it). */
public enum SourceWidget {
    QUOTE_DETAILS,
    EXPANDED_ROW
}
