package messages;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Helpers on message payloads. */
public final class MessageUtils {

    private MessageUtils() {
    }

    /** Tag (Integer) to its first value for each field of a payload. */
    public static Hashtable<Integer, String> toFieldTable(String payload) {
        Hashtable<Integer, String> table = new Hashtable<>();
        for (Map.Entry<Integer, List<String>> e : MessageParser.parse(payload).entrySet()) {
            if (!e.getValue().isEmpty() && e.getValue().get(0) != null) {
                table.put(e.getKey(), e.getValue().get(0));
            }
        }
        return table;
    }
}
