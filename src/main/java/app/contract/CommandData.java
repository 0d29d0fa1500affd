package app.contract;

import org.json.JSONObject;

/** A server command to run: its code and parameters. */
public class CommandData {

    private final String code;
    private final JSONObject params;

    public CommandData(String code, JSONObject params) {
        this.code = code;
        this.params = params == null ? new JSONObject() : params;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getParams() {
        return params;
    }
}
