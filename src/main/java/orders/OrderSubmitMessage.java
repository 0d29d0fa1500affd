/*
 * Represents an order request, named "d" unless another name is given. It is either built for
 * sending through the static factories or filled from an incoming AccountMessage. The message
 * constructor copies the mapped order fields, the message text, and every warning id, warning
 * text, warning extra and JSON payload as repeated fields. getWarnings later lines these lists up
 * by position to produce OrderWarning objects keyed by warning id. Each factory sets a 30 second
 * timeout and calls initRequest only after all fields are in place.
 */
package orders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import control.WarningRegistry;
import utils.BaseDataRecord;
import utils.LogUtils;

import util.StringUtils;

import features.FeatureFlags;

import messages.AccountMessage;
import messages.AccountMessageBody;
import messages.AccountMessages;
import messages.BaseRequest;

import fields.AccountField;
import fields.AccountFieldValue;
import fields.AccountFields;

public class OrderSubmitMessage extends BaseRequest
{
    /**
     * Boxed tags used for the body's getValues lookups of warning ids and texts.
     */
    public static final Integer WARNING_MESSAGE_TAG = new Integer( AccountFields.WARNING_MESSAGE.getTag() );
    public static final Integer WARNING_ID_TAG = new Integer( AccountFields.WARNING_ID.getTag() );

    public OrderSubmitMessage(String name) {
        super(name);
    }

    public OrderSubmitMessage()
    {
        this("d");
    }

    /**
     * OrderFieldMappings copies the mapped fields first. The warnings and payloads are added
     * afterwards, one field per value, in the order the body returns them.
     */
    public OrderSubmitMessage( AccountMessage tickMsg )
    {
        this();
        OrderFieldMappings.populateFromMessage( tickMsg, this );

        final AccountMessageBody body = AccountMessages.bodyOf(tickMsg.getPayload());
        final List warningIds = body.getValues( WARNING_ID_TAG );
        final List warningMsgs = body.getValues( WARNING_MESSAGE_TAG );
        final List warningExtra = body.getValueList( AccountFields.WARNING_EXTRA.getTag());
        final List jsonPayload = FeatureFlags.jsonPayloadsOf(body);

        addField(AccountFields.MESSAGE_TEXT.getFrom(body));

        // copy all warnings of the message (which are represented in a pair of WARN_ID/WARN_MSG)
        if (warningIds != null) {
            for (Iterator it = warningIds.iterator(); it.hasNext();) {
                final String value = (String)it.next();
                addField( AccountFields.WARNING_ID.fromString( value ) );
                // Each warning id is also recorded with WarningRegistry as it is copied.
                WarningRegistry.register( value );
            }
        }
        if (warningMsgs != null) {
            for (Iterator it = warningMsgs.iterator(); it.hasNext();)
                addField( AccountFields.WARNING_MESSAGE.fromString( (String)it.next() ) );
        }
        if (warningExtra != null) {
            for (Iterator it = warningExtra.iterator(); it.hasNext();) {
                addField( AccountFields.WARNING_EXTRA.fromString( (String)it.next() ) );
            }
        }
        // extract any JSON payloads if they were provided
        if (jsonPayload != null) {
            for (Iterator it = jsonPayload.iterator(); it.hasNext();) {
                addField( AccountFields.JSON_PAYLOAD.fromString( (String)it.next() ) );
            }
        }
    }

    public static BaseRequest createSubscription(OpenOrderInfo info) {
        final OrderSubmitMessage request = new OrderSubmitMessage();
        request.setTimeoutMs( 30000L );
        info.write(request);
        // The reply is matched by request id, so the id is given before Control registers the handler.
        request.initRequest();
        return request;
    }

    /**
     * Unlike createSubscription, this marks the request no-wait and lets the order write its own
     * fields.
     */
    public static BaseRequest createOrderSubscription(OrderDetails order)
    {
        final OrderSubmitMessage orderRequest = new OrderSubmitMessage();
        orderRequest.setTimeoutMs( 30000L );
        orderRequest.markNoWait();
        order.writeTo(orderRequest);
        orderRequest.initRequest();
        return orderRequest;
    }

    /** The cancel request of one live order: its id and account, with the cancel flag set. */
    public static BaseRequest forCancel(CancelOrderData order)
    {
        final OrderSubmitMessage cancelRequest = new OrderSubmitMessage();
        cancelRequest.setTimeoutMs( 30000L );
        cancelRequest.addField( AccountFields.ORDER_ID.ofNumber( order.getOrderId() ) );
        cancelRequest.addField( AccountFields.ACCOUNT.of( order.getAccountId() ) );
        cancelRequest.addField( AccountFields.CANCEL_FLAG.of( true ) );
        cancelRequest.initRequest();
        return cancelRequest;
    }

    /**
     * Pairs the i-th warning id with the i-th warning text, and attaches the i-th extra and JSON
     * payload when present, or null otherwise. Only pairs whose id and text are both non-null are
     * kept, and a repeated id keeps the last pair. For example, ids [W1, W2] with texts [t1] give
     * {W1 -> t1}. Returns null, not an empty map, when no pair qualifies.
     */
    public Map getWarnings() {
        final List warningIds = getFields( AccountFields.WARNING_ID );
        final List warningMessages = getFields( AccountFields.WARNING_MESSAGE );
        final List warningExtras = getFields( AccountFields.WARNING_EXTRA );
        final List jsonPayloads = getFields( AccountFields.JSON_PAYLOAD );
        Map out = null;

        if (!warningIds.isEmpty() && !warningMessages.isEmpty()) {
            final int n1 = warningIds.size();
            final int n2 = warningMessages.size();
            for (int i=0; i<n1 && i<n2; ++i) { // to avoid an runtime exception should ID and MSG not match
                final AccountField fieldId = (AccountFieldValue)warningIds.get(i);
                final AccountField fieldMsg = (AccountFieldValue)warningMessages.get(i);

                final String id =  (String)fieldId.getValue();
                final String msg = (String)fieldMsg.getValue();
                if ((id != null) && (msg != null)) {
                    if (out == null) out = new HashMap();
                    // The extra text is optional per warning; a warning without one gets a null extra.
                    final String extra = i >= warningExtras.size() ? null :
                            (String)((AccountFieldValue)warningExtras.get(i)).getValue();
                    final JSONObject json;
                    if (i < jsonPayloads.size()) {
                        final String s = (String)((AccountFieldValue)jsonPayloads.get(i)).getValue();
                        // A temporary lets the final json be assigned once on both the parsing
                        // path and the failure path. An unparsable payload is logged and leaves
                        // the warning's json null.
                        JSONObject json1;
                        try {
                            json1 = new JSONObject(s);
                        } catch (JSONException e) {
                            json1 = null;
                            LogUtils.logError("OrderSubmitMessage.getWarnings JSON object was not created from string: " + s);
                        }
                        json = json1;
                    }
                    else json = null;

                    out.put( id, new OrderWarning(msg, extra, json) );
                }
            }
        }
        return out;
    }

    @Override public boolean isOrderMessage() { return true; }

    public Long getOrderId() {
        return AccountFields.ORDER_ID.readLong(this);
    }

    public String getMessageText() {
        return AccountFields.MESSAGE_TEXT.readString(this);
    }


    /**
     * Reads PARENT_ORDER_ID as a string and converts it with BaseDataRecord.parseNumericKey.
     */
    public Long getParentOrderId() {
        return BaseDataRecord.parseNumericKey( AccountFields.PARENT_ORDER_ID.readString(this) );
    }

    /**
     * Resolves the tag through findValue.
     */
    @Override
    public String getFieldValue(final String tag) {
        return findValue( tag );
    }

    /**
     * Immutable warning holding the text, an optional extra text and optional JSON; the JSON
     * supplies the service id and token.
     */
    public static class OrderWarning {
        public final String message;
        public final String extraText;
        public final JSONObject json;

        public OrderWarning(String message, String extraText, JSONObject json) {
            this.message = message;
            this.extraText = extraText;
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }

        public String getExtraText() {
            return extraText;
        }

        public boolean hasExtraText() {
            return StringUtils.isNotEmpty(extraText);
        }

        public String getMessage() {
            return message;
        }

        /**
         * Returns the same value as getMessage.
         */
        public String text() {
            return message;
        }

        /** The content (CQE) service explaining this warning further, from its JSON payload ("serviceId"). */
        public String serviceId() {
            return json != null ? json.optString("serviceId", null) : null;
        }

        /**
         * Returns null when there is no JSON or it has no cqeToken key.
         */
        public String cqeToken() {
            return json != null ? json.optString("cqeToken", null) : null;
        }

        /**
         * Depends only on a non-empty serviceId; a token alone does not count.
         */
        public boolean hasCqe() {
            return StringUtils.isNotEmpty(serviceId());
        }
    }
}
