package control;

import org.json.JSONObject;

/** What the server says about the account just selected (the account-select reply's JSON). */
public class AccountData {

    private final JSONObject json;

    public AccountData(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getAccountId() {
        return json.optString("accountId", null);
    }

    public String getCurrency() {
        return json.optString("currency", null);
    }

    public JSONObject getJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
