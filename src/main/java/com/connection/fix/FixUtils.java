package com.connection.fix;

/**
 * Separators inside one field's value (fields themselves are ended by SOH): list entries are
 * separated by ';', a key from its value by '=', and a group's parts by ':'.
 * E.g. "265598:100;8314:-50" or "sms=1;key=0".
 */
public final class FixUtils {

    /** Between the entries of a list value. */
    public static final String SEPARATOR = ";";
    public static final String ENTRY_SEPARATOR = SEPARATOR;
    public static final String ENTRY_SEP = SEPARATOR;
    /** Between a key and its value inside an entry. */
    public static final String VALUE_SEPARATOR = "=";
    /** Between the parts of a grouped entry. */
    public static final String GRP_SEP = ":";

    private FixUtils() {
    }
}
