package control;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;
import scanner.ScanParams;

/**
 * A market scanner request (35=SC): JSON_DATA holds the scan parameters, or {"symbol": s} to scan
 * for one symbol; CANCEL_FLAG=1 stops the running scan. The reply is a ScanResponse JSON.
 */
public class ScannerMessage extends BaseRequest {

    public static final String TYPE = "SC";

    public ScannerMessage() {
        super(TYPE);
        initialize();
    }

    public static ScannerMessage forParams(ScanParams params) {
        ScannerMessage m = new ScannerMessage();
        m.addField(AccountFields.JSON_DATA.of((params != null ? params.toJson() : new JSONObject()).toString()));
        return m;
    }

    public static ScannerMessage forSymbol(String symbol) {
        ScannerMessage m = new ScannerMessage();
        JSONObject o = new JSONObject();
        try {
            o.put("symbol", symbol);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        m.addField(AccountFields.JSON_DATA.of(o.toString()));
        return m;
    }

    public static ScannerMessage cancel() {
        ScannerMessage m = new ScannerMessage();
        m.addField(AccountFields.CANCEL_FLAG.of(Boolean.TRUE));
        return m;
    }
}
