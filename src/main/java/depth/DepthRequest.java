package depth;

import fields.AccountFields;
import marketdata.RequestOptions;
import messages.BaseRequest;

/**
 * Asks the details of one trade (35=TD): EXCHANGE holds the execution id, KEY the trade key,
 * MD_FIELDS the hex mask of the wanted columns. The reply's JSON_DATA is the trade's details.
 */
public class DepthRequest extends BaseRequest {

    public static final String TYPE = "TD";

    public DepthRequest() {
        super(TYPE);
    }

    public static DepthRequest create(String execId, String tradeKey, RequestOptions options) {
        DepthRequest r = new DepthRequest();
        r.initialize();
        r.addField(AccountFields.EXCHANGE.ofNullable(execId));
        r.addField(AccountFields.KEY.ofNullable(tradeKey));
        if (options != null) {
            r.addField(AccountFields.MD_FIELDS.of(options.getFields().toMask()));
        }
        return r;
    }
}
