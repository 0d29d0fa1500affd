/*
 * Keeps the field ids and new values from one update, copying the given map so later edits to the
 * caller's map leave the snapshot unchanged.
 */
package control;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The field ids (FieldIds) one update changed, with their new values. */
public class FieldIdSnapshot {

    private final Map<Integer, String> changed;

    public FieldIdSnapshot(Map<Integer, String> changed) {
        // A null map becomes an empty map, so every query answers empty or absent instead of
        // failing.
        this.changed = changed == null ? Collections.<Integer, String>emptyMap() : new HashMap<>(changed);
    }

    public Set<Integer> fieldIds() {
        // The returned set is a view of the stored map, not a separate copy.
        return changed.keySet();
    }

    public String get(int fieldId) {
        return changed.get(fieldId);
    }

    public boolean contains(int fieldId) {
        return changed.containsKey(fieldId);
    }

    public boolean isEmpty() {
        return changed.isEmpty();
    }

    @Override
    public String toString() {
        return changed.toString();
    }
}
