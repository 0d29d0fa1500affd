/*
 * Loads and holds the strikes of one expiration. load() sends the strikes request for the conid,
 * sec type, exchange and expiration date fixed at construction. The reply handler replaces the
 * strike list and the currency, then calls the callback. Until a reply arrives, contractsData() is
 * empty and currency() is null. A later load() replaces both again.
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
 * The strikes of one expiration, loaded on demand (35=OS): reply {"currency":"USD",
 * "strikes":[{"strike":100.0,"call":"conid@EXCH","put":"conid@EXCH"}]} in ascending strike order.
 */
public class OptionContracts {
    private final String m_conid;
    private final String m_secType;
    private final String m_exchange;
    private final OptionExpiration m_expiration;
    /**
     * Swapped in whole as an unmodifiable list, so readers never see it half filled.
     */
    private volatile List<OptionStrike> m_strikes = Collections.emptyList();
    private volatile String m_currency;

    public OptionContracts(String conid, String secType, String exchange, OptionExpiration expiration) {
        m_conid = conid;
        m_secType = secType;
        m_exchange = exchange;
        m_expiration = expiration;
    }

    public OptionExpiration expiration() {
        return m_expiration;
    }

    public List<OptionStrike> contractsData() {
        return m_strikes;
    }

    public String currency() {
        return m_currency;
    }

    public void load(final LoadCallback callback) {
        String requestId = Control.getInstance().sendMessage(
                OptionChainRequest.strikes(m_conid, m_secType, m_exchange, m_expiration.date()), new BaseHandler() {
                    @Override
                    public void onResponse(JSONObject response, AccountMessage msg) {
                        // A reply without "strikes" leaves an empty list, which still counts as
                        // loaded.
                        JSONArray array = response.optJSONArray("strikes");
                        List<OptionStrike> strikes = new ArrayList<>();
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject s = array.optJSONObject(i);
                                if (s != null) {
                                    // A missing strike reads as NaN. A missing call or put reads
                                    // as the empty string, which is how OptionStrike marks no
                                    // contract. Order is kept as sent; nothing is sorted here.
                                    strikes.add(new OptionStrike(s.optDouble("strike"), s.optString("call", ""), s.optString("put", "")));
                                }
                            }
                        }
                        m_strikes = Collections.unmodifiableList(strikes);
                        // A missing currency resets it to null.
                        m_currency = response.optString("currency", null);
                        callback.onLoaded();
                    }

                    @Override
                    public void onError(String error) {
                        callback.fail(error);
                    }
                });
        // A null request id is taken as not sent, and the callback is failed directly.
        if (requestId == null) {
            callback.fail("Option strikes request could not be sent");
        }
    }
}
