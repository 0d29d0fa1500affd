package app.contract;

import java.util.List;

import org.json.JSONObject;

/** Gets the contracts a search found (each {"conidEx","symbol","secType","description",...}), or the error. */
public interface ContractSearchCallback {

    void onContracts(List<JSONObject> contracts);

    void onError(String error);
}
