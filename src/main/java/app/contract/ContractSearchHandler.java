/*
 * Converts a contract-search reply into a list of JSON objects for its ContractSearchCallback, and
 * passes errors through unchanged.
 */
package app.contract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import handlers.BaseHandler;
import messages.AccountMessage;

/** Turns a contract-search reply ({"contracts":[...]}) into the list its callback gets. */
public class ContractSearchHandler extends BaseHandler {

    private final ContractSearchCallback callback;

    public ContractSearchHandler(ContractSearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject response, AccountMessage msg) {
        // A reply without a "contracts" array yields an empty list, not null, and array elements
        // that are not objects are skipped. For example, [{...}, 5, {...}] gives two entries. The
        // callback is called exactly once in either case.
        List<JSONObject> contracts = new ArrayList<>();
        JSONArray a = response.optJSONArray("contracts");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {
                    contracts.add(o);
                }
            }
        }
        callback.onContracts(contracts);
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }
}
