package messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A message's fields: tag to its values in arrival order (a tag may repeat). */
public class AccountMessageBody extends LinkedHashMap<Integer, List<String>> implements FieldContainer {

    /** The text the body was parsed from (keeps the order across tags), null when built by hand. */
    private String raw;

    public String getRaw() {
        return raw;
    }

    void setRaw(String raw) {
        this.raw = raw;
    }

    public void add(int tag, String value) {
        List<String> values = get(tag);
        if (values == null) {
            values = new ArrayList<>();
            put(tag, values);
        }
        values.add(value);
    }

    @Override
    public List<String> getValues(int tag) {
        return get(tag);
    }

    public List<String> getValues(Integer tag) {
        return get(tag);
    }

    /** Like getValues, but an empty list for an absent tag. */
    public List<String> getValueList(int tag) {
        List<String> v = get(tag);
        return v == null ? new ArrayList<String>() : v;
    }
}
