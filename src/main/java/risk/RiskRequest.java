package risk;

import fields.AccountFields;
import messages.BaseRequest;
import utils.RiskParams;

/** Asks risk figures (35=RK); the parameters are RiskParams' JSON in JSON_DATA, the reply's JSON_DATA the figures. */
public class RiskRequest extends BaseRequest {

    public static final String TYPE = "RK";

    public RiskRequest() {
        super(TYPE);
    }

    public static RiskRequest create(RiskParams params) {
        RiskRequest r = new RiskRequest();
        r.initialize();
        r.addField(AccountFields.JSON_DATA.of((params != null ? params.toJson() : new org.json.JSONObject()).toString()));
        return r;
    }
}
