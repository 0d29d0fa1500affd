package messages;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import fields.FieldKind;

/**
 * The trades request (35=t): the account's executions, then new ones as they happen under the
 * same request id. ACCOUNT (none for a cancel), MD_FIELDS = the columns wanted (FieldKind's
 * FieldSet as a mask), CANCEL_FLAG=1 for FieldKind.CANCEL, and JSON_DATA {"maxResults",
 * "secType", "exchange", "timeWindow"} (wire-format rule for new requests).
 */
public class TradesMessage extends BaseRequest {
    public static final String TYPE = "t";

    public TradesMessage() {
        super(TYPE);
    }

    public static TradesMessage create(String accountId, FieldKind kind, int maxResults, String secType, String exchange,
            long timeWindow) {
        TradesMessage m = new TradesMessage();
        m.prepare();
        if (accountId != null) {
            m.add(AccountFields.ACCOUNT.of(accountId));
        }
        if (kind != null && kind.isCancel()) {
            m.add(AccountFields.CANCEL_FLAG.of("1"));
        } else if (kind != null && !kind.fields.isEmpty()) {
            m.add(AccountFields.MD_FIELDS.of(kind.fields.toMask()));
        }
        JSONObject params = new JSONObject();
        try {
            params.put("maxResults", maxResults);
            if (secType != null) {
                params.put("secType", secType);
            }
            if (exchange != null) {
                params.put("exchange", exchange);
            }
            params.put("timeWindow", timeWindow);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        m.add(AccountFields.JSON_DATA.of(params.toString()));
        return m;
    }
}
