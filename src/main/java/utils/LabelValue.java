/*
 * Holds a label/value string pair read from a JSON object, with a lookup of a value by label in a
 * list.
 */
package utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValue {
    public String label, value;

    /**
     * getString throws JSONException when either key is missing.
     */
    public LabelValue(JSONObject json) throws JSONException {
        label = json.getString("label");
        value = json.getString("value");
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }


    /**
     * Returns the first matching entry's value, or null when none matches; an entry with a null
     * label throws NullPointerException.
     */
    public static String findValueByLabel(String label, List<LabelValue> lvList) {
        for (LabelValue lv : lvList) {
            if (lv.getLabel().equals(label)) {
                return lv.getValue();
            }
        }
        return null;
    }
}
