package portfolio;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Asks for the selected account's portfolio summary ("pf"): once, or as a subscription whose
 * updates keep coming under the request's id; "full" asks for the whole portfolio rather than
 * the summary. Parameters in JSON_DATA {"subscribe", "full"}; ACCOUNT names the selected account.
 */
public class PortfolioRequest extends BaseRequest {
    public static final String TYPE = "pf";

    private PortfolioRequest() {
        super(TYPE);
    }

    public static PortfolioRequest create(boolean subscribe, boolean full) {
        PortfolioRequest request = new PortfolioRequest();
        request.prepare();
        JSONObject params = new JSONObject();
        try {
            params.put("subscribe", subscribe);
            params.put("full", full);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request.add(AccountFields.JSON_DATA.create(params.toString()));
        account.Account selected = control.Control.getInstance().getSelectedAccount();
        if (selected != null) {
            request.add(AccountFields.ACCOUNT.create(selected.getId()));
        }
        return request;
    }

}
