/*
 * Parses a JSON compliance payload into a compliance string, a prompt, an error and a list of
 * comparable trades. Each comparable has its own text fields and a map of market data values keyed
 * by numeric tag. The constructor never throws: an empty payload or a parse failure is only
 * logged. fromJson instead returns null for an empty payload. getField on a comparable reads that
 * map through a field descriptor's tag.
 */
package orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.LogUtils;

import util.StringUtils;

import fields.AccountFields;

public class MuniCompliance {

    /**
     * Filled in array order. It stays empty when the key is absent, and it may hold only the first
     * entries when parsing fails partway through.
     */
    public final List comparables = new ArrayList();
    public String compliance;
    public String prompt;
    public String error;

    public MuniCompliance(String jsonPayload) {
        if (StringUtils.isNotEmpty(jsonPayload)) {
            try {
                JSONObject json = new JSONObject(jsonPayload);
                // The whole parsed payload is logged only in debug mode.
                if (control.Control.isDebugMode()) LogUtils.logInfo("MuniCompliance<> json=" + json);
                if (json.has("comparables")) {
                    JSONArray jsonComparables = json.getJSONArray("comparables");
                    for (int i = 0; i < jsonComparables.length(); i++) {
                        JSONObject jsonComparable = jsonComparables.getJSONObject(i);
                        comparables.add(new MuniComparable(jsonComparable));
                    }
                }
                // These three are read after the comparables, so a failure while parsing the list
                // leaves all of them null. Missing keys get optString's default rather than null.
                compliance = json.optString("compliance");
                prompt = json.optString("prompt");
                error = json.optString("error");
            }
            catch (JSONException e) {
                LogUtils.logError("Could not parse json payload (7178) from OrderRulesResponse message.");
            }
        }
        else {
            LogUtils.logError("JSON payload (7178) in OrderRulesResponse message is null. " +
                    "Cannot create Muni Compliance.");
        }
    }

    /**
     * Returns null, rather than an object with null fields, when the payload is empty.
     */
    public static MuniCompliance fromJson(String jsonPayload) {
        if (StringUtils.isEmpty(jsonPayload)) return null;

        return new MuniCompliance(jsonPayload);
    }

    public List getComparables() {
        return comparables;
    }

    public String getCompliance() {
        return compliance;
    }

    public String getError() {
        return error;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * An inner (non-static) class, so each comparable is created through a MuniCompliance
     * instance.
     */
    public class MuniComparable {

        public final String conidEx;
        public final String last;
        public final String lastTradeDate;
        public final String lastYield;
        public final String price;
        public final String size;
        public final String yieldValue;
        public final HashMap mdFields = new HashMap();

        /**
         * Scalar fields use optString. A present md_fields that is not an array of objects throws
         * JSONException, which the outer constructor catches and logs.
         */
        public MuniComparable(JSONObject json) throws JSONException {
            conidEx = json.optString("conidEx");
            last = json.optString("last");
            lastTradeDate = json.optString("last_trade_date");
            lastYield = json.optString("last_yield");
            price = json.optString("price");
            size = json.optString("size");
            yieldValue = json.optString("yield");
            if (json.has("md_fields")) {
                JSONArray jsonMdFields = json.getJSONArray("md_fields");
                for (int i = 0; i < jsonMdFields.length(); i++) {
                    JSONObject jsonMdField = jsonMdFields.getJSONObject(i);
                    // optInt gives 0 when "fix" is missing, so such entries share key 0 and a
                    // later one replaces an earlier one. Duplicate fix ids behave the same way.
                    Integer id = jsonMdField.optInt("fix");
                    String value = jsonMdField.optString("value");
                    mdFields.put(id, value);
                }
            }
        }

        public String getConidEx() {
            return conidEx;
        }

        public String getLast() {
            return last;
        }

        public String getLastTradeDate() {
            return lastTradeDate;
        }

        public String getLastYield() {
            return lastYield;
        }

        /**
         * The int tag is autoboxed to Integer to match the Integer keys stored above. The result
         * is null for a null descriptor or an unknown tag.
         */
        public String getField(AccountFields.FieldDescriptor fieldDescriptor) {
            if (fieldDescriptor == null ) return null;

            int id = fieldDescriptor.getTag();
            return (String)mdFields.get(id);
        }

        public String getPrice() {
            return price;
        }

        public String getSize() {
            return size;
        }

        public String getYield() {
            return yieldValue;
        }
    }
}
