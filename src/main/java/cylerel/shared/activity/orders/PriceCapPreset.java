package cylerel.shared.activity.orders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import utils.LabelValue;

/**
 * The user's mid-price order preset for a contract and side (server command "pricecap.get"):
 * the caps and offset types to choose from ({label, value} lists "priceCaps", "offsetTypes") and
 * the preset's values ("priceCap", "offset", "offsetType"); update keeps values the user applied.
 */
public class PriceCapPreset {
    private final List<LabelValue> m_priceCaps;
    private final List<LabelValue> m_offsetTypes;
    private PriceCapValues m_current;

    public PriceCapPreset(List<LabelValue> priceCaps, List<LabelValue> offsetTypes, PriceCapValues current) {
        m_priceCaps = priceCaps;
        m_offsetTypes = offsetTypes;
        m_current = current;
    }

    public static PriceCapPreset fromJson(JSONObject json) throws JSONException {
        return new PriceCapPreset(labelValues(json.optJSONArray("priceCaps")), labelValues(json.optJSONArray("offsetTypes")),
                new PriceCapValues(json.optString("priceCap", null), json.optString("offset", null), json.optString("offsetType", null)));
    }

    private static List<LabelValue> labelValues(JSONArray array) throws JSONException {
        if (array == null) {
            return Collections.emptyList();
        }
        List<LabelValue> out = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            out.add(new LabelValue(array.getJSONObject(i)));
        }
        return out;
    }

    public List<LabelValue> priceCaps() {
        return m_priceCaps;
    }

    public List<LabelValue> offsetTypes() {
        return m_offsetTypes;
    }

    public String defaultPriceCap() {
        return m_current.priceCap;
    }

    public String defaultOffset() {
        return m_current.offset;
    }

    public String defaultOffsetType() {
        return m_current.offsetType;
    }

    public String priceCapValueForLabel(String label) {
        return LabelValue.findValueByLabel(label, m_priceCaps);
    }

    public String offsetTypeValueForLabel(String label) {
        return LabelValue.findValueByLabel(label, m_offsetTypes);
    }

    public PriceCapValues currentData() {
        return m_current;
    }

    /** The user applied or saved these values: they are the preset's values from now on. */
    public void update(PriceCapValues values) {
        m_current = values;
    }
}
