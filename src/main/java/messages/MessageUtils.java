package messages;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Helpers on message payloads. */
public final class MessageUtils {

    private MessageUtils() {
    }

    /** Tag (Integer) to the values received for it (a ValueList, as OrderFields.populate reads it) for each field of a payload. */
    public static Hashtable<Integer, utils.ValueList<String>> toFieldTable(String payload) {
        Hashtable<Integer, utils.ValueList<String>> table = new Hashtable<>();
        for (Map.Entry<Integer, List<String>> e : MessageParser.parse(payload).entrySet()) {
            if (!e.getValue().isEmpty() && e.getValue().get(0) != null) {
                table.put(e.getKey(), new utils.ValueList<>(e.getValue()));
            }
        }
        return table;
    }
}
