package z7;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import chain.LoadCallback;
import chain.OptionContracts;
import chain.OptionExpiration;
import chain.OptionStrike;

/** One page of the option chain: an expiration and its strikes (call and put of each), loaded once when first shown. */
public class OptionChainPage {
    private final OptionContracts m_contracts;
    private volatile boolean m_loaded;

    public OptionChainPage(OptionContracts contracts) {
        m_contracts = contracts;
    }

    public OptionExpiration expiration() {
        return m_contracts.expiration();
    }

    /** The expiration date (yyyyMMdd). */
    public String date() {
        return m_contracts.expiration().date();
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    /** The strikes in ascending order; empty until loaded. */
    public List<OptionStrike> strikes() {
        return m_loaded ? m_contracts.contractsData() : Collections.<OptionStrike>emptyList();
    }

    /** The contracts (call and/or put conid@exchange) of the strikes for the rights asked ("C", "P"). */
    public List<String> contracts(List<String> rights) {
        List<String> result = new ArrayList<>();
        for (OptionStrike strike : strikes()) {
            if (rights.contains("C") && !strike.callConidEx().isEmpty()) {
                result.add(strike.callConidEx());
            }
            if (rights.contains("P") && !strike.putConidEx().isEmpty()) {
                result.add(strike.putConidEx());
            }
        }
        return result;
    }

    /** Loads the strikes (at once when already loaded). */
    public void load(final LoadCallback callback) {
        if (m_loaded) {
            callback.onLoaded();
            return;
        }
        m_contracts.load(new LoadCallback() {
            @Override
            public void fail(String text) {
                callback.fail(text);
            }

            @Override
            public void onLoaded() {
                m_loaded = true;
                callback.onLoaded();
            }
        });
    }
}
