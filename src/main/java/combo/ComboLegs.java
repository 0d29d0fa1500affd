package combo;

import java.util.List;

import app.contract.ConidExchange;
import fields.AccountFields;
import messages.BaseRequest;

/**
 * A request about a combination of contracts: its legs travel as CONIDEX in the combo form
 * "conid/ratio;conid/ratio@EXCHANGE". The kind of request is its message type: the combo's
 * identifier (35=CBI), or the performance details of an option strategy, basic data (35=CBP) or
 * chart (35=CBC) for a number of contracts (Period). Replies carry their result in JSON_DATA.
 */
public class ComboLegs extends BaseRequest {
    public static final String TYPE_IDENTIFIER = "CBI";
    public static final String TYPE_PERFORMANCE_DATA = "CBP";
    public static final String TYPE_PERFORMANCE_CHART = "CBC";
    public static final String DEFAULT_EXCHANGE = "SMART";

    private final String m_conidEx;

    public ComboLegs(String type, String conidEx) {
        super(type);
        m_conidEx = conidEx;
    }

    public String conidEx() {
        return m_conidEx;
    }

    /**
     * The combo of the given legs: each a ConidExchange.Leg (conid and ratio) or a ConidExchange
     * (ratio 1); the exchange is the first leg's, else SMART.
     */
    public static ComboLegs fromLegs(List<?> legs) {
        StringBuilder sb = new StringBuilder();
        String exchange = null;
        for (Object leg : legs) {
            ConidExchange conidEx;
            int ratio = 1;
            if (leg instanceof ConidExchange.Leg) {
                conidEx = ((ConidExchange.Leg) leg).getConidEx();
                ratio = ((ConidExchange.Leg) leg).getRatio();
            } else if (leg instanceof ConidExchange) {
                conidEx = (ConidExchange) leg;
            } else {
                throw new IllegalArgumentException("Not a combo leg: " + leg);
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(conidEx.conid()).append('/').append(ratio);
            if (exchange == null) {
                exchange = conidEx.exchange();
            }
        }
        String conidEx = sb.toString() + ConidExchange.SEPARATOR + (exchange != null ? exchange : DEFAULT_EXCHANGE);
        ComboLegs request = new ComboLegs(TYPE_IDENTIFIER, conidEx);
        request.initialize();
        request.addField(AccountFields.CONIDEX.of(conidEx));
        return request;
    }

    /** The basic performance data of a strategy on conid for size contracts. */
    public static ComboLegs createBasicDataRequest(String conid, int size) {
        return performanceRequest(TYPE_PERFORMANCE_DATA, conid, size);
    }

    /** The performance chart of a strategy on conid for size contracts. */
    public static ComboLegs createChartRequest(String conid, int size) {
        return performanceRequest(TYPE_PERFORMANCE_CHART, conid, size);
    }

    private static ComboLegs performanceRequest(String type, String conid, int size) {
        ComboLegs request = new ComboLegs(type, conid);
        request.initialize();
        request.addField(AccountFields.CONIDEX.of(conid));
        request.addField(AccountFields.Period.of(String.valueOf(size)));
        return request;
    }
}
