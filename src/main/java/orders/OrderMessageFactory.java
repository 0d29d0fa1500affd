package orders;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * Messages of the close-all-positions screen, type "CAP" (wire-format rule for new requests:
 * parameters in JSON_DATA {"action", "accountId", "orderTime", "cancelOrderTime"}): action
 * "preview" (the reply says whether a cost report is offered), "costReport" (the reply carries
 * the report's link) and "submit" (the server places a closing order for every position of the
 * account; the reply lists them).
 */
public final class OrderMessageFactory {
    public static final String TYPE = "CAP";

    private OrderMessageFactory() {
    }

    public static BaseRequest createPreviewMessage(CostReportSource source) {
        return create("preview", source);
    }

    public static BaseRequest createCostReportMessage(CostReportSource source) {
        return create("costReport", source);
    }

    public static BaseRequest createSubmitMessage(CostReportSource source) {
        return create("submit", source);
    }

    private static BaseRequest create(String action, CostReportSource source) {
        BaseRequest request = new BaseRequest(TYPE);
        request.prepare();
        JSONObject params = new JSONObject();
        try {
            params.put("action", action);
            params.put("accountId", source.accountId);
            if (source.orderTime != null) {
                params.put("orderTime", source.orderTime);
            }
            if (source.cancelOrderTime != null) {
                params.put("cancelOrderTime", source.cancelOrderTime);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request.add(AccountFields.JSON_DATA.create(params.toString()));
        return request;
    }
}
