/*
 * Holds the user's contract-details section set-up in three collections and converts them to and
 * from one JSON text. Setters and load replace a collection's whole content, and getters hand out
 * copies, so callers never share the internal collections. Keeping those collections private is
 * what lets every method lock on the instance and keep reads and writes from separate threads
 * apart. Params are keyed by CdSection, while the favourite and hidden collections hold whatever
 * objects callers gave them and are written out as their text form.
 */
package cylerel.shared.persistent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The user's contract-details section set-up: which sections show in which order (params), the
 * favourite sections and the hidden ones. Saved as JSON {"params":{key:shown}, "sections":[..],
 * "hidden":[..]}.
 */
public class CdSectionStorage {

    /**
     * Insertion order is the order the sections are shown and written in. Each section appears at
     * most once.
     */
    private final Map<CdSection, Boolean> m_params = new LinkedHashMap<>();
    private final LinkedHashSet m_sections = new LinkedHashSet();
    private final LinkedHashSet m_hidden = new LinkedHashSet();

    /**
     * A new map each time, so changes by the caller do not reach the stored set-up.
     */
    public synchronized Map getParams() {
        return new LinkedHashMap<>(m_params);
    }

    /** Sections given as CdSection or by key; unknown keys are dropped. */
    public synchronized void setParams(Map params) {
        m_params.clear();
        if (params == null) {
            return;
        }
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // A CdSection key is used as is, and anything else is matched by its text. For
            // example, key "chart" gives CHART, and "foo" gives null and is dropped. If "chart"
            // and CHART both appear, they are one entry: it keeps its first position and takes the
            // later value.
            CdSection s = e.getKey() instanceof CdSection ? (CdSection) e.getKey() : CdSection.byKey(String.valueOf(e.getKey()));
            if (s != null) {
                // Only a Boolean TRUE value counts as shown, so the text "true" or a null value
                // stores false.
                m_params.put(s, Boolean.TRUE.equals(e.getValue()));
            }
        }
    }

    public synchronized LinkedHashSet getSections() {
        return new LinkedHashSet(m_sections);
    }

    public synchronized void setSections(LinkedHashSet sections) {
        m_sections.clear();
        if (sections != null) {
            m_sections.addAll(sections);
        }
    }

    public synchronized LinkedHashSet getHiddenSections() {
        return new LinkedHashSet(m_hidden);
    }

    public synchronized void setHiddenSections(LinkedHashSet sections) {
        m_hidden.clear();
        if (sections != null) {
            m_hidden.addAll(sections);
        }
    }

    public synchronized String serialize() {
        try {
            JSONObject params = new JSONObject();
            for (Map.Entry<CdSection, Boolean> e : m_params.entrySet()) {
                params.put(e.getKey().getKey(), e.getValue().booleanValue());
            }
            JSONObject root = new JSONObject();
            root.put("params", params);
            // Elements are written with String.valueOf, so a section stored as an object reads
            // back as its text.
            root.put("sections", toArray(m_sections));
            root.put("hidden", toArray(m_hidden));
            return root.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray toArray(LinkedHashSet set) {
        JSONArray a = new JSONArray();
        for (Object o : set) {
            a.put(String.valueOf(o));
        }
        return a;
    }

    /** Replaces the set-up with the saved one; text that is not a saved set-up leaves it empty. */
    public synchronized void load(String data) {
        // All three collections are emptied first, so nothing from the earlier set-up survives a
        // load of partial data.
        m_params.clear();
        m_sections.clear();
        m_hidden.clear();
        if (data == null || data.isEmpty()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(data);
            JSONObject params = root.optJSONObject("params");
            if (params != null) {
                for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                    String key = it.next();
                    CdSection s = CdSection.byKey(key);
                    if (s != null) {
                        // optBoolean gives false for a value that is missing or cannot be read as
                        // a boolean.
                        m_params.put(s, params.optBoolean(key));
                    }
                }
            }
            readArray(root.optJSONArray("sections"), m_sections);
            readArray(root.optJSONArray("hidden"), m_hidden);
        } catch (JSONException e) {
            // Text that is not JSON fails when the root object is parsed, before anything has been
            // added. Clearing here leaves the params empty in that case.
            m_params.clear();
        }
    }

    private static void readArray(JSONArray a, LinkedHashSet into) {
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                into.add(a.optString(i));
            }
        }
    }
}
