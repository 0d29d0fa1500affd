package control;

import app.contract.ConidExchange;

/**
 * The contract text of an order row: its conid with the listing exchange ("265598@SMART"), or the
 * conid alone when no exchange is known.
 */
public final class ContractFormatter {

    private ContractFormatter() {
    }

    public static String format(Integer conid, String exchange) {
        if (conid == null) {
            return null;
        }
        return exchange == null || exchange.isEmpty() ? String.valueOf(conid) : conid + String.valueOf(ConidExchange.SEPARATOR) + exchange;
    }
}
