package utils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers a server question offers (their labels, in order).
 */
public class OptionList {
    private final List<String> m_labels = new ArrayList<>();

    public OptionList(List<String> labels) {
        if (labels != null) {
            m_labels.addAll(labels);
        }
    }

    /** From a JSON array of labels; null gives an empty list. */
    public static OptionList fromJson(JSONArray array) {
        List<String> labels = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                labels.add(array.optString(i));
            }
        }
        return new OptionList(labels);
    }

    public String[] labels() {
        return m_labels.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return m_labels.toString();
    }
}
