package app.commands;

/**
 * One entry of a string command ("S"): a key and either a value (entry type 1) or a text. The
 * request names the keys it wants; the reply gives each key's value or text.
 */
public class StringEntry {

    /** The pending accounts' disclaimers ("KEY=value" pairs in the value). */
    public static final StringEntry DISCLAIMERS_KEY = new StringEntry("DISCLAIMERS");

    private final String key;
    private final String value;
    private String text;

    public StringEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public StringEntry(String key) {
        this(key, null);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return key + "=" + (value != null ? value : text);
    }
}
