package utils;

import java.util.ArrayList;
import java.util.Collection;

/** A list of strings read by index. */
public class StringList extends ArrayList<String> {

    public StringList(Collection<String> items) {
        super(items);
    }

    public String getString(int index) {
        return get(index);
    }
}
