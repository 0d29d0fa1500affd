package tb;

import java.util.LinkedHashMap;
import java.util.Map;

import codec.Decodable;
import codec.Encodable;

/**
 * Keyed text entries kept in insertion order (shown messages, dialogs, URLs ...), saved as one
 * string: entries separated by U+001E, key and value by U+001F. Callers that share one queue
 * between threads synchronize on it.
 */
public class MessageQueue extends LinkedHashMap<String, String> implements Encodable, Decodable {

    /** What a queue holds. */
    public enum MessageQueueType {
        DEFAULT
    }

    /** Which of the user's queues this is. */
    public enum QueueType {
        DEFAULT, MESSAGES
    }

    public static final MessageQueueType DEFAULT_TYPE = MessageQueueType.DEFAULT;
    public static final QueueType MESSAGES = QueueType.MESSAGES;

    private static final String ENTRY_SEPARATOR = "\u001e";
    private static final String KEY_SEPARATOR = "\u001f";

    public MessageQueueType getType() {
        return DEFAULT_TYPE;
    }

    public QueueType queueType() {
        return QueueType.DEFAULT;
    }

    /** Adds "key=value" entries, one a line (a line without '=' is stored under itself). */
    public void put(String entries) {
        if (entries == null) {
            return;
        }
        for (String entry : entries.split("\n")) {
            if (entry.isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq > 0) {
                put(entry.substring(0, eq), entry.substring(eq + 1));
            } else {
                put(entry, entry);
            }
        }
    }

    /** The entries as "key=value" lines. */
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : entrySet()) {
            if (sb.length() > 0) {
                sb.append(ENTRY_SEPARATOR);
            }
            sb.append(e.getKey()).append(KEY_SEPARATOR).append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    /** Replaces the entries with the serialized ones. */
    public void load(String data) {
        clear();
        if (data == null || data.isEmpty()) {
            return;
        }
        for (String entry : data.split(ENTRY_SEPARATOR, -1)) {
            int sep = entry.indexOf(KEY_SEPARATOR);
            if (sep >= 0) {
                put(entry.substring(0, sep), entry.substring(sep + 1));
            } else if (!entry.isEmpty()) {
                put(entry, "");
            }
        }
    }

    @Override
    public String encode() {
        return serialize();
    }

    @Override
    public void decode(String encoded) {
        load(encoded);
    }
}
