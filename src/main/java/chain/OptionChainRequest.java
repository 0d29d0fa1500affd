package chain;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * The requests of an option chain. 35=OC: the expirations of an underlying; 35=OS: the strikes of
 * one expiration. Parameters travel in JSON_DATA; see wire-format.md.
 */
public class OptionChainRequest extends BaseRequest {
    public static final String TYPE_EXPIRATIONS = "OC";
    public static final String TYPE_STRIKES = "OS";

    private OptionChainRequest(String type, JSONObject params) {
        super(type);
        initialize();
        addField(AccountFields.JSON_DATA.of(params.toString()));
    }

    /** Expirations of conid ("conid" or, as primary contract, "conid@exchange"). */
    public static OptionChainRequest expirations(String conid, String secondaryConidEx, String secType, String exchange, boolean primary) {
        JSONObject p = new JSONObject();
        try {
            p.put("conid", conid);
            p.putOpt("secondary", secondaryConidEx);
            p.put("secType", secType);
            p.putOpt("exchange", exchange);
            p.put("primary", primary);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new OptionChainRequest(TYPE_EXPIRATIONS, p);
    }

    /** Strikes of one expiration (yyyyMMdd) of conid on exchange. */
    public static OptionChainRequest strikes(String conid, String secType, String exchange, String expiry) {
        JSONObject p = new JSONObject();
        try {
            p.put("conid", conid);
            p.put("secType", secType);
            p.putOpt("exchange", exchange);
            p.put("expiry", expiry);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new OptionChainRequest(TYPE_STRIKES, p);
    }
}
