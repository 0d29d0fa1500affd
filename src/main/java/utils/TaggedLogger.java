package utils;

/** A core.Logger named by a tag; format() builds the tagged line the same way for delegating loggers. */
public class TaggedLogger extends core.Logger {

    public TaggedLogger(String tag) {
        super(tag);
    }

    /** prefix + " " + msg (no space when the prefix ends in a space, '.' or ':'). */
    public static String format(String msg, String prefix) {
        return join(prefix, msg);
    }
}
