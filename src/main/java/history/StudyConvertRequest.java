package history;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Request 35=TVS: converts the user's chart studies (the StudyConfig entries of a chart) into the
 * TradingView chart's indicator form. JSON_DATA {"studies": [..]}; the reply carries the converted
 * indicators as a JSON array in TV_STUDIES(6135) (messages.ConvertTradingViewStudiesMessage).
 */
public class StudyConvertRequest extends BaseRequest {
    public static final String TYPE = "TVS";

    public StudyConvertRequest() {
        super(TYPE);
    }

    public static StudyConvertRequest of(List<String> studies) {
        StudyConvertRequest r = new StudyConvertRequest();
        r.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("studies", new JSONArray(studies));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }
}
