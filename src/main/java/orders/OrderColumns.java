/*
 * Keeps the registry of order columns keyed by tag id and turns an account message that holds
 * several orders into one BaseRequest per order. Each static OrderColumn constant registers itself
 * while this class initialises, so the map is filled before parseOrders first reads it.
 * parseOrders reads the message body as a list of values per tag, where the value at position j of
 * every list belongs to order j. It converts each value through the first parser that knows its
 * tag.
 */
package orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import fields.AccountField;
import fields.AccountFields;
import messages.AccountMessage;
import messages.AccountMessageBody;
import messages.BaseRequest;
import messages.MessageParser;
import utils.FieldColumn;
import utils.LogUtils;

public abstract class OrderColumns {
    /**
     * Must stay declared before the column constants: static fields initialise in textual order,
     * and each OrderColumn constructor calls register, which would hit a null map if this field
     * came later.
     */
    public static final Map /*<Integer,OrderColumn>*/ columnsByTag = new HashMap();

    /**
     * Each constructor call registers the column under its tag id; two columns with the same tag
     * id leave only the later one in the map.
     */
    public static final OrderColumn orderId = new OrderColumn ("order id",AccountFields.ORDER_ID);
    public static final OrderColumn parentId = new OrderColumn ("parent id",AccountFields.PARENT_ID);
    public static final OrderColumn side = new OrderColumn ("side",AccountFields.SIDE);
    public static final OrderColumn size = new OrderColumn ("size",AccountFields.PERIOD);
    public static final OrderColumn symbol = new OrderColumn ("symbol",AccountFields.SYMBOL);
    public static final OrderColumn conidex = new OrderColumn ("conidex",AccountFields.CONIDEX);
    public static final OrderColumn description1 = new OrderColumn ("description1",AccountFields.DESCRIPTION1);
    public static final OrderColumn description2 = new OrderColumn ("description2", AccountFields.DESCRIPTION2);
    public static final OrderColumn contractSortKey = new OrderColumn ("contract_sort_key", AccountFields.CONTRACT_SORT_KEY);
    public static final OrderColumn orderDetailsShort = new OrderColumn ("order_details_short", AccountFields.ORDER_DETAILS_SHORT);
    public static final OrderColumn listingExchange = new OrderColumn ("listingExchange", AccountFields.LISTING_EXCHANGE);
    public static final OrderColumn company = new OrderColumn ("company", AccountFields.COMPANY);
    public static final OrderColumn securityType = new OrderColumn ("security type", AccountFields.SECURITY_TYPE);
    public static final OrderColumn description = new OrderColumn ("description",AccountFields.DESCRIPTION);
    public static final OrderColumn orderTime = new OrderColumn ("order time",AccountFields.ORDER_TIME);
    public static final OrderColumn orderAction = new OrderColumn ("order action",AccountFields.ORDER_ACTION);
    public static final OrderColumn orderType = new OrderColumn ("order type",AccountFields.ORDER_TYPE);
    public static final OrderColumn orderSubtype = new OrderColumn ("order subtype",AccountFields.ORDER_SUBTYPE);
    public static final OrderColumn cumFill = new OrderColumn ("cum fill",AccountFields.CUM_FILL);
    public static final OrderColumn fgColor = new OrderColumn ("fg color",AccountFields.FG_COLOR);
    public static final OrderColumn bgColor = new OrderColumn ("bg color",AccountFields.BG_COLOR);
    public static final OrderColumn availChartPeriods = new OrderColumn ("avail chart periods", AccountFields.AVAIL_CHART_PERIODS);
    public static final OrderColumn avgPrice  = new OrderColumn ("avg price",AccountFields.AVG_PRICE);
    public static final OrderColumn lastPrice = new OrderColumn ("last price",AccountFields.LAST_PRICE);
    public static final OrderColumn lastPriceRaw = new OrderColumn ("last price",AccountFields.LAST_PRICE_RAW);
    public static final OrderColumn orderStatus = new OrderColumn ("order status",AccountFields.ORDER_STATUS);
    public static final OrderColumn haltedContract = new OrderColumn ("halted contract",AccountFields.HALTED_CONTRACT);
    public static final OrderColumn description4 = new OrderColumn ("description4",AccountFields.DESCRIPTION4);
    public static final OrderColumn bidPrice = new OrderColumn ("bid_price",AccountFields.BID_PRICE);
    public static final OrderColumn askPrice = new OrderColumn ("ask_price",AccountFields.ASK_PRICE);
    public static final OrderColumn marketDataAvailability = new OrderColumn ("market_data_availability", AccountFields.MARKET_DATA_AVAILABILITY);
    public static final OrderColumn priceRenderingHint = new OrderColumn ("price_rendering_hint",AccountFields.PRICE_RENDERING_HINT);
    public static final OrderColumn oiOrderAction = new OrderColumn ("oi_order_action",AccountFields.OI_ORDER_ACTION);
    public static final OrderColumn exitStrategyToolAvailability = new OrderColumn ("exit_strategy_tool_availability",AccountFields.EXIT_STRATEGY_TOOL_AVAILABILITY);
    public static final OrderColumn isEventTrading = new OrderColumn ("is_event_trading",AccountFields.IS_EVENT_TRADING);
    public static final OrderColumn mfundBuyLegConidex = new OrderColumn ("mfund_buy_leg_conidex",AccountFields.MFUND_BUY_LEG_CONIDEX);
    public static final OrderColumn mfundBuyLegSymbol = new OrderColumn ("mfund_buy_leg_symbol",AccountFields.MFUND_BUY_LEG_SYMBOL);

    public static void register(OrderColumn orderColumn) {
        // A repeated tag id replaces the column registered earlier.
        columnsByTag.put( orderColumn.getTagId(), orderColumn );
    }

    public static List /*<BaseRequest>*/ parseOrders(AccountMessage orders) {
        // Cheap pre-check: without any ORDER_ID value the data holds no orders, so the body is not
        // parsed and an empty list is returned.
        if (LogUtils.isEmpty( MessageParser.findValues( AccountFields.ORDER_ID.getTagId(),orders.getData() ) )) return new ArrayList();

        List /*<BaseRequest>*/ results = new ArrayList();
        AccountMessageBody body = MessageParser.parseBody( orders.getData() );
        // Keys are tag ids; the order in which tags are visited does not change the result,
        // because each value is placed by its index.
        for (Iterator iter = body.keySet().iterator(); iter.hasNext();) {
            Integer key = (Integer) iter.next();
            List /*<String>*/ values = (List) body.get( key );
            if (values != null) {
                // each value index belongs to a separate order
                for (int j=0,M=values.size(); j < M; j++) {
                    BaseRequest orderRequest;
                    // Orders are created on demand, so the number of orders equals the length of
                    // the longest value list. Example: tag A with values [a0, a1] and tag B with
                    // [b0] gives order 0 with A=a0 and B=b0, and order 1 with only A=a1.
                    if (results.size() < j+1) {
                        // Each order starts as a BaseRequest with an empty type string and
                        // receives only parsed fields.
                        orderRequest = new BaseRequest( "" );
                        results.add( orderRequest );
                    } else {
                        orderRequest = (BaseRequest) results.get( j );
                    }
                    String value = (String) values.get( j );
                    AccountField resourceIds;
                    // Lookup order is a registered order column first, then a general tag found by
                    // the key's decimal text, then a numeric tag; the first match parses the
                    // value.
                    FieldColumn orderColumn = (OrderColumn) columnsByTag.get( key );
                    if (orderColumn != null) {
                        resourceIds = orderColumn.parse( value );
                    } else {
                        AccountFields.Tag tag = AccountFields.findTag( String.valueOf( key ) );
                        if (tag != null) {
                            resourceIds = tag.parse( value );
                        } else {
                        AccountFields.NumericTag numTag = AccountFields.findNumericTag( String.valueOf( key ) );
                            if (numTag != null) {
                                resourceIds = numTag.parse( value );
                            } else {
                                // A tag that no parser knows is dropped from the order rather than
                                // failing the parse.
                                resourceIds = null;
                            }
                        }
                    }
                    // A parser that returns null has its value skipped in the same way.
                    if (resourceIds != null) orderRequest.addField( resourceIds );
                }
            }
        }

        return results;
    }
}
