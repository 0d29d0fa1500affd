/*
 * Loads and holds an underlying's option chain. load() sends the expirations request, and its
 * reply handler rebuilds three things before calling the callback: the expiration list, a parallel
 * list holding one OptionContracts per expiration, and the default expiration. Strikes are not
 * fetched here; each OptionContracts loads its own when asked. Until a reply arrives, the lists
 * are empty and the default is null. Each list is swapped in whole as a new unmodifiable list
 * through a volatile field.
 */
package chain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import control.Control;
import handlers.BaseHandler;
import messages.AccountMessage;

/**
 * The option chain of an underlying on an exchange: its expirations, loaded with load() (35=OC),
 * and for each of them its strikes (contracts(), a list parallel to expirations(), each loaded on
 * demand). Reply: {"exchange":"SMART", "default":"20250117", "expirations":[{"date":"20250117",
 * "regular":true}]}.
 */
public class OptionChain {
    private final String m_conid;
    private final String m_secondaryConidEx;
    private final String m_secType;
    /**
     * Starts as the requested exchange, which may be null and is then left out of the request. A
     * reply that names an exchange overwrites it.
     */
    private volatile String m_exchange;
    private volatile List<OptionExpiration> m_expirations = Collections.emptyList();
    private volatile List<OptionContracts> m_contracts = Collections.emptyList();
    private volatile OptionExpiration m_defaultExpiration;

    public OptionChain(String conid, String secondaryConidEx, String secType, String exchange) {
        m_conid = conid;
        m_secondaryConidEx = secondaryConidEx;
        m_secType = secType;
        m_exchange = exchange;
    }

    /** Loads the expirations; primary: conid names an option whose chain is wanted. */
    public void load(boolean primary, final LoadCallback callback) {
        // A null request id is taken to mean the request was not sent (handled below).
        String requestId = Control.getInstance().sendMessage(
                OptionChainRequest.expirations(m_conid, m_secondaryConidEx, m_secType, m_exchange, primary), new BaseHandler() {
                    @Override
                    public void onResponse(JSONObject response, AccountMessage msg) {
                        // The exchange is updated before the loop, so every OptionContracts built
                        // from this reply requests its strikes on the exchange the server answered
                        // with.
                        String exchange = response.optString("exchange", null);
                        if (exchange != null) {
                            m_exchange = exchange;
                        }
                        List<OptionExpiration> expirations = new ArrayList<>();
                        List<OptionContracts> contracts = new ArrayList<>();
                        JSONArray array = response.optJSONArray("expirations");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject e = array.optJSONObject(i);
                                if (e != null) {
                                    // An entry without "regular" counts as regular. One without
                                    // "date" gets the empty string from optString. Entries that
                                    // are not objects are skipped.
                                    OptionExpiration expiration = new OptionExpiration(e.optString("date"), e.optBoolean("regular", true));
                                    expirations.add(expiration);
                                    // Added at the same index as its expiration, so
                                    // contracts().get(i) holds the strikes of
                                    // expirations().get(i).
                                    contracts.add(new OptionContracts(m_conid, m_secType, m_exchange, expiration));
                                }
                            }
                        }
                        String def = response.optString("default", null);
                        OptionExpiration defaultExpiration = null;
                        // A date equal to "default" (e.g. "20250117") selects that expiration;
                        // when several match, the last one wins. A missing default, or one not in
                        // the list, leaves the result null.
                        for (OptionExpiration expiration : expirations) {
                            if (expiration.date().equals(def)) {
                                defaultExpiration = expiration;
                            }
                        }
                        // The lists are assigned only once fully built, so a reader never sees one
                        // being filled.
                        m_expirations = Collections.unmodifiableList(expirations);
                        m_contracts = Collections.unmodifiableList(contracts);
                        m_defaultExpiration = defaultExpiration;
                        // The callback runs after all fields are set, so it can read the new chain
                        // at once.
                        callback.onLoaded();
                    }

                    @Override
                    public void onError(String error) {
                        callback.fail(error);
                    }
                });
        // The callback is failed directly here, instead of from the handler.
        if (requestId == null) {
            callback.fail("Option chain request could not be sent");
        }
    }

    public String exchange() {
        return m_exchange;
    }

    public List<OptionExpiration> expirations() {
        return m_expirations;
    }

    /** The strikes of each expiration, in the order of expirations(). */
    public List<OptionContracts> contracts() {
        return m_contracts;
    }

    /** The expiration the server suggests, null when none. */
    public OptionExpiration defaultExpiration() {
        return m_defaultExpiration;
    }
}
