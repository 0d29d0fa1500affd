package app.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.AccountMessage;
import messages.BaseRequest;

/**
 * A question the server puts to the user (pushed 35=PR, its content as JSON_DATA
 * {"id","replyId","replyType","helpText","accountId","options":[..],"codes":[..],"titles":[..],
 * "links":[..],"cancelable","compact","oneTime","optionFields":{option: data},
 * "additionalOptionData"}), and the user's answer sent back as a 35=PR request: KEY = reply id,
 * TYPE = reply type, VALUE = the chosen option's data, STATUS = the dialog state, MESSAGE_TEXT =
 * the help text shown.
 */
public class AsyncPrompt extends BaseRequest {

    public static final String TYPE = "PR";

    private final JSONObject json;

    /** The answer to a prompt. */
    public AsyncPrompt(String helpText, String replyId, String replyType, String data, int state) {
        super(TYPE);
        this.json = new JSONObject();
        initialize();
        addField(AccountFields.KEY.ofNullable(replyId));
        addField(AccountFields.TYPE.ofNullable(replyType));
        addField(AccountFields.VALUE.ofNullable(data));
        addField(AccountFields.STATUS.of(state));
        addField(AccountFields.MESSAGE_TEXT.ofNullable(helpText));
    }

    private AsyncPrompt(JSONObject json) {
        super(TYPE);
        this.json = json;
    }

    /** The prompt a pushed message carries; null when its JSON does not parse. */
    public static AsyncPrompt fromMessage(AccountMessage message) {
        String text = AccountFields.JSON_DATA.getString(message);
        try {
            return new AsyncPrompt(new JSONObject(text == null ? "{}" : text));
        } catch (JSONException e) {
            return null;
        }
    }

    private List<String> list(String name) {
        JSONArray a = json.optJSONArray(name);
        if (a == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optString(i));
        }
        return out;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getReplyId() {
        return json.optString("replyId", null);
    }

    /** The prompt's kind ("subtype", else its reply type). */
    public String getSubtype() {
        return json.optString("subtype", getReplyType());
    }

    public String getReplyType() {
        return json.optString("replyType", null);
    }

    public String getHelpText() {
        return json.optString("helpText", null);
    }

    public String getAccountId() {
        return json.optString("accountId", null);
    }

    public String[] getOptions() {
        return list("options").toArray(new String[0]);
    }

    public List<String> getCodes() {
        return list("codes");
    }

    public List<String> getTitles() {
        return list("titles");
    }

    public List<String> getLinks() {
        return list("links");
    }

    public boolean isCancelable() {
        return json.optBoolean("cancelable", true);
    }

    public boolean isCompactMode() {
        return json.optBoolean("compact", false);
    }

    public boolean isOneTime() {
        return json.optBoolean("oneTime", false);
    }

    /** An option that opens a further field (e.g. an order time) before the answer is sent. */
    public boolean isAdditionalOption(String option) {
        JSONObject f = json.optJSONObject("optionFields");
        return f != null && option != null && f.has(option);
    }

    /** The further field's data of an option ("tag,..." as the dialog reads it), "" when none. */
    public String getOptionFieldData(String option) {
        JSONObject f = json.optJSONObject("optionFields");
        return f != null && option != null ? f.optString(option, "") : "";
    }

    public String getAdditionalOptionData() {
        return json.optString("additionalOptionData", null);
    }
}
