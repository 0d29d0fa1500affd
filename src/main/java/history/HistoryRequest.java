package history;

import org.json.JSONException;
import org.json.JSONObject;

import chartdata.TimeSeriesKey;
import fields.AccountFields;
import messages.BaseRequest;

/**
 * Request 35=HD: the price history of a contract. CONIDEX(6028) names the contract; JSON_DATA
 * holds "period" or "barSize", "chartType", "outsideRth", "bars" (how many), "pan" (NONE or
 * BACKWARD), "options" and "source". The reply's JSON_DATA is a TickSeries (see
 * TickSeries.fromJson) plus "live": true when updates follow under the same request id. A
 * request with the id of a live one and CANCEL_FLAG(6020)=1 stops its updates.
 */
public class HistoryRequest extends BaseRequest {
    public static final String TYPE = "HD";

    public HistoryRequest() {
        super(TYPE);
    }

    public static HistoryRequest create(TimeSeriesKey key, int size, SourceWidget source) {
        HistoryRequest r = new HistoryRequest();
        r.initialize();
        r.addField(AccountFields.CONIDEX.of(key.getConidExchange().asString()));
        JSONObject params = new JSONObject();
        try {
            params.putOpt("period", key.getTimePeriod());
            params.putOpt("barSize", key.getBarSize());
            params.put("chartType", key.getChartType().getCode());
            params.put("outsideRth", key.outsideRth());
            params.put("bars", size);
            params.put("pan", key.getPan().name());
            params.putOpt("options", key.getChartOptions());
            params.put("source", source == null ? SourceWidget.QUOTE_DETAILS.name() : source.name());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        r.addField(AccountFields.JSON_DATA.of(params.toString()));
        return r;
    }

    /** Stops the updates of the live history request with this id. */
    public static HistoryRequest cancel(String requestId) {
        HistoryRequest r = new HistoryRequest();
        r.setRequestId(requestId);
        r.addField(AccountFields.CANCEL_FLAG.of("1"));
        return r;
    }
}
