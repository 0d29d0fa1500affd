/*
 * Builds an SLC request whose single added field, JSON_DATA, is a JSON object of the contract,
 * filter, limit, location code, scanner name and params.
 */
package depth;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import marketdata.SearchParams;
import messages.BaseRequest;

/**
 * Asks the scanner locations (markets) available for a contract (35=SLC): JSON_DATA {"conidEx",
 * "filter", "limit", "locationCode", "scanner", "params"}. The reply's JSON_DATA is
 * {"locations":[{"code","name"}, ...]}.
 */
public class ScanLocationsRequest extends BaseRequest {

    public static final String TYPE = "SLC";

    public ScanLocationsRequest() {
        super(TYPE);
    }

    public static ScanLocationsRequest create(String conidEx, SearchParams filter, int limit, String locationCode,
            String scannerName, long params) {
        ScanLocationsRequest r = new ScanLocationsRequest();
        r.initialize();
        JSONObject o = new JSONObject();
        try {
            // putOpt leaves out a key whose value is null, so a null conidEx, filter, locationCode
            // or scannerName is simply absent. limit and params are written every time.
            o.putOpt("conidEx", conidEx);
            o.putOpt("filter", filter != null ? filter.toJson() : null);
            o.put("limit", limit);
            o.putOpt("locationCode", locationCode);
            o.putOpt("scanner", scannerName);
            o.put("params", params);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(o.toString()));
        return r;
    }
}
