package orders;

import java.util.List;

import app.contract.ConidExchange;
import fields.AccountFields;
import messages.BaseRequest;

/**
 * Request "ag": the IB algos of a contract (CONIDEX). With algo names (ALGO_STRATEGY, one per
 * field) the reply carries those algos' parameters; ALGO_FIELD says which parts are asked for:
 * "P" the primary order's algos, "S" the parameters of the named algos. The reply carries the
 * config as ALGO_CONFIG (see AlgoConfig.load).
 */
public class OrdersRequest extends BaseRequest {
    public static final String TYPE = "ag";

    public OrdersRequest(ConidExchange conidEx, List names, boolean primary, boolean secondary) {
        super(TYPE);
        initialize();
        if (conidEx != null) {
            add(AccountFields.CONIDEX.of(conidEx.asString()));
        }
        if (names != null) {
            for (Object name : names) {
                if (name != null) {
                    add(AccountFields.ALGO_STRATEGY.of(name.toString()));
                }
            }
        }
        String parts = (primary ? "P" : "") + (secondary ? "S" : "");
        if (!parts.isEmpty()) {
            add(AccountFields.ALGO_FIELD.of(parts));
        }
    }
}
