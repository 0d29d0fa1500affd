package contract;

import org.json.JSONException;
import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;

/**
 * A contract search (35=CS). Its parameters travel in JSON_DATA:
 * {"pattern", "searchBy", "field", "searchType", "secType", "filters", "exact"}; the reply's
 * JSON_DATA is {"contracts":[{"conidEx","symbol","secType","description","exchange","currency",
 * "companyName"}, ...]}.
 */
public class ContractMessage extends BaseRequest {

    public static final String TYPE = "CS";

    /** What the pattern is matched against. */
    public enum SearchBy { SYMBOL, NAME, SYMBOL_AND_COMPANY }

    /** A search as the user types (short answer) or a full one. */
    public enum SearchType { TYPE_AHEAD, TRADITIONAL }

    public ContractMessage() {
        super(TYPE);
    }

    /** A search for the pattern; exact asks for the symbol itself only. */
    public static ContractMessage create(String pattern, boolean exact, SearchBy searchBy, String field, SearchType searchType,
            String secType, String filters) {
        ContractMessage m = new ContractMessage();
        m.initialize();
        JSONObject params = new JSONObject();
        try {
            params.put("pattern", pattern);
            params.put("exact", exact);
            params.put("searchBy", (searchBy != null ? searchBy : SearchBy.SYMBOL).name());
            params.putOpt("field", field);
            params.put("searchType", (searchType != null ? searchType : SearchType.TRADITIONAL).name());
            params.putOpt("secType", secType);
            params.putOpt("filters", filters);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        m.addField(AccountFields.JSON_DATA.of(params.toString()));
        return m;
    }
}
