package exchange;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.contract.ConidExchange;

/**
 * Reads the exchanges a screen was opened for: the "cylerel.activity.exchange" argument, a list
 * such as "SMART,NYSE" (comma or semicolon separated), else the exchange of the
 * "cylerel.activity.conidExchange" argument.
 */
public final class ExchangeParser {
    public static final String EXTRA_EXCHANGE = "cylerel.activity.exchange";
    public static final String EXTRA_CONID_EXCHANGE = "cylerel.activity.conidExchange";

    private ExchangeParser() {
    }

    /** The exchanges in the order given; empty when the bundle names none. */
    public static List<String> getExchangesFromBundle(Bundle bundle) {
        List<String> exchanges = parse(bundle == null ? null : bundle.getString(EXTRA_EXCHANGE));
        if (exchanges.isEmpty() && bundle != null) {
            String conidEx = bundle.getString(EXTRA_CONID_EXCHANGE);
            String exchange = conidEx == null ? null : ConidExchange.parseExchange(conidEx);
            if (exchange != null) {
                exchanges.add(exchange);
            }
        }
        return exchanges;
    }

    /** "SMART, NYSE;ARCA" gives [SMART, NYSE, ARCA]; blanks are dropped. */
    public static List<String> parse(String exchanges) {
        List<String> result = new ArrayList<>();
        if (exchanges != null) {
            for (String part : exchanges.split("[,;]")) {
                String exchange = part.trim();
                if (!exchange.isEmpty()) {
                    result.add(exchange);
                }
            }
        }
        return result;
    }
}
