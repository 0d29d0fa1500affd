package records;

import java.util.LinkedHashMap;
import java.util.Map;

/** A small record kept in the user's settings under a key: named text values, in insertion order. */
public class StoredRecord {
    private final Map<String, String> values = new LinkedHashMap<>();

    public String get(String name) {
        return values.get(name);
    }

    public StoredRecord put(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
        return this;
    }

    public Map<String, String> values() {
        return new LinkedHashMap<>(values);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
