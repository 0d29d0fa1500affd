package z7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import codec.Decodable;
import codec.Encodable;

/**
 * A stored list of items, each item being a list of strings (toList / createUserSet convert).
 * Encoded as items separated by U+001E, the strings of an item by U+001F.
 */
public abstract class ArrayListAdapter implements Encodable, Decodable {

    public static final String ITEM_SEPARATOR = "\u001e";
    public static final String VALUE_SEPARATOR = "\u001f";

    public final String name;
    private final List m_items = new ArrayList();

    public ArrayListAdapter(String name) {
        this.name = name;
    }

    /** The strings an item is stored as. */
    public abstract List toList(Object item);

    /** The item read back from its strings. */
    public abstract Object createUserSet(List values);

    /** The name the list is stored under. */
    public String getStorageName(String name) {
        return name;
    }

    public List getItems() {
        return m_items;
    }

    public List items() {
        return m_items;
    }

    public void add(Object item) {
        m_items.add(item);
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : m_items) {
            if (!first) {
                sb.append(ITEM_SEPARATOR);
            }
            first = false;
            List values = toList(item);
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(VALUE_SEPARATOR);
                }
                sb.append(values.get(i));
            }
        }
        return sb.toString();
    }

    /** Replaces the items with those of the encoded text (none for null or empty text). */
    @Override
    public void decode(String encoded) {
        m_items.clear();
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String item : encoded.split(ITEM_SEPARATOR, -1)) {
            m_items.add(createUserSet(new ArrayList(Arrays.asList(item.split(VALUE_SEPARATOR, -1)))));
        }
    }

    @Override
    public String toString() {
        return getStorageName(name) + m_items;
    }
}
