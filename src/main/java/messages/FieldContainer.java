package messages;

import java.util.List;

/** Something holding message fields by tag (a received message, its body, a request). */
public interface FieldContainer {

    /** Every value of the tag in arrival order, null when there is none. */
    List<String> getValues(int tag);

    /** The tag's first value, null when absent. */
    default String getValue(int tag) {
        List<String> v = getValues(tag);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    default String getString(int tag) {
        return getValue(tag);
    }

    /** The tag's first value as a number, 0 when absent or not a number. */
    default int getInt(int tag) {
        String v = getValue(tag);
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
