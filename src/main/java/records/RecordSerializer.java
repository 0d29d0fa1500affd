/*
 * Converts a StoredRecord to JSON text, one string member per value, and parses such text into a
 * new record.
 */
package records;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Writes a StoredRecord as a JSON object of its values and reads it back (null for text that is not one). */
public final class RecordSerializer {
    private RecordSerializer() {
    }

    public static String serialize(StoredRecord record) {
        JSONObject o = new JSONObject();
        if (record != null) {
            for (Map.Entry<String, String> e : record.values().entrySet()) {
                try {
                    o.put(e.getKey(), e.getValue());
                } catch (JSONException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }
        }
        // A null or empty record gives "{}", which reads back as an empty record rather than null.
        return o.toString();
    }

    public static StoredRecord deserialize(String data) {
        try {
            JSONObject o = new JSONObject(data);
            StoredRecord record = new StoredRecord();
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                String k = it.next();
                // A member that is not a string is kept as its text, e.g. the number 5 becomes
                // "5".
                record.put(k, o.optString(k, null));
            }
            return record;
        } catch (JSONException e) {
            // Text that is not a JSON object yields null, unlike an empty record.
            return null;
        }
    }
}
