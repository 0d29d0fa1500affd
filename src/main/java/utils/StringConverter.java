package utils;

import util.StringUtils;

/** Turns a possibly missing text into the String a call needs (null as empty). */
public final class StringConverter {
    private StringConverter() {
    }

    public static String convert(String s) {
        return StringUtils.notNull(s);
    }
}
