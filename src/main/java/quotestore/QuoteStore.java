package quotestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The user's quote lists (watchlists): list name to its contracts ("conid@exchange"), in order. */
public class QuoteStore {

    private final Map<String, List<String>> lists = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());

    public List<String> getList(String name) {
        List<String> l = lists.get(name);
        return l == null ? Collections.<String>emptyList() : Collections.unmodifiableList(l);
    }

    public void putList(String name, List<String> conidExs) {
        lists.put(name, new ArrayList<>(conidExs == null ? Collections.<String>emptyList() : conidExs));
    }

    public List<String> getListNames() {
        synchronized (lists) {
            return new ArrayList<>(lists.keySet());
        }
    }

    public void removeList(String name) {
        lists.remove(name);
    }
}
