package data;

/** Where the session's data comes from: the live server connection or a stored demo. */
public enum DataSource {
    SERVER,
    DEMO
}
