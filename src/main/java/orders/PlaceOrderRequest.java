/*
 * Builds the "c" request that places an order. It carries the account, the security type and, when
 * present, the JSON order body, the encoded order info and a playback flag, and always asks for an
 * extended reply. isDefault returns true, and encode hands off to the base class's default
 * encoding.
 */
package orders;

import org.json.JSONObject;

import fields.AccountFields;
import messages.BaseRequest;
import fields.FieldSet;
import orderinfo.OrderInfoCodec;

public class PlaceOrderRequest extends BaseRequest {
    public PlaceOrderRequest() {
        super("c");
    }

    public static PlaceOrderRequest create(String accountId, char secType, JSONObject orderReq, FieldSet orderInfo,
                                           Boolean browserPlayback) {
        PlaceOrderRequest request = new PlaceOrderRequest();

        // initialize is called before any field is added; the constructor does not call it.
        request.initialize();
        request.add(AccountFields.ACCOUNT_ID.of(accountId));
        request.add(AccountFields.SEC_TYPE.ofChar(secType));

        if (orderReq != null) {
            request.add(AccountFields.JSON_DATA.of(orderReq.toString()));
        }

        if (orderInfo != null) {
            // The field set is converted by OrderInfoCodec and encoded into a single ORDER_INFO
            // value.
            OrderInfoCodec value = OrderInfoCodec.from(orderInfo);
            request.add(AccountFields.ORDER_INFO.of(OrderInfoCodec.encode(value)));
        }

        if (browserPlayback != null) {
            boolean browserPlaybackValue = browserPlayback.booleanValue();
            // A non-null flag is sent as 1 or 0; a null flag sends no field at all.
            request.add(AccountFields.BROWSER_PLAYBACK.of(browserPlaybackValue ? 1L : 0L));
        }

        // EXTENDED_REPLY is added unconditionally, whatever the other inputs are.
        request.add(AccountFields.EXTENDED_REPLY.of(true));

        return request;
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public String encode(String accountId) {
        return encodeDefault(accountId);
    }
}
