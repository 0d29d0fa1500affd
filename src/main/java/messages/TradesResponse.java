package messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import dc.TradeDetails;
import fields.AccountFields;

/**
 * One reply of a trades request (35=t): the trades it carries and whether it is the full list
 * (the first reply) or an update (trades pushed later: new executions or changes of known ones).
 * Each trade is a group of tags starting at KEY (the execution id): ORDER_ID, ACCOUNT, CONID,
 * SYMBOL, SIDE, size (38), LAST_PRICE (the fill price), ORDER_TIME (utils.DateFormats.SERVER_PATTERN), EXCHANGE.
 */
public class TradesResponse {
    private final boolean m_fullSnapshot;
    private final List<TradeDetails> m_trades;

    public TradesResponse(boolean fullSnapshot, List<TradeDetails> trades) {
        m_fullSnapshot = fullSnapshot;
        m_trades = trades != null ? trades : Collections.emptyList();
    }

    public static TradesResponse fromMessage(AccountMessage message, boolean fullSnapshot) {
        List<String> ids = message.getBody().getValueList(AccountFields.KEY.getTag());
        List<TradeDetails> trades = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject json = new JSONObject();
            try {
                json.put("execId", ids.get(i));
                // the trade's reference: the trades list hands it to the details screen as the execution id (BaseTradesFragment.openTradeDetails)
                json.put("orderRef", ids.get(i));
                put(json, "orderId", message, AccountFields.ORDER_ID.getTag(), i);
                put(json, "account", message, AccountFields.ACCOUNT.getTag(), i);
                put(json, "conid", message, AccountFields.CONID.getTag(), i);
                put(json, "symbol", message, AccountFields.SYMBOL.getTag(), i);
                put(json, "side", message, AccountFields.SIDE.getTag(), i);
                put(json, "size", message, AccountFields.sizeTag.getTag(), i);
                put(json, "price", message, AccountFields.LAST_PRICE.getTag(), i);
                // one execution: its average price is its fill price (the trades list's AvgPriceColumn)
                put(json, "avgPrice", message, AccountFields.LAST_PRICE.getTag(), i);
                put(json, "tradeTime", message, AccountFields.ORDER_TIME.getTag(), i);
                put(json, "exchange", message, AccountFields.EXCHANGE.getTag(), i);
                if (json.has("conid") && json.has("exchange")) {
                    json.put("conidEx", json.getString("conid") + "@" + json.getString("exchange"));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            trades.add(new TradeDetails(json));
        }
        return new TradesResponse(fullSnapshot, trades);
    }

    private static void put(JSONObject json, String key, AccountMessage message, int tag, int index) throws JSONException {
        List<String> values = message.getBody().getValueList(tag);
        if (index < values.size()) {
            json.put(key, values.get(index));
        }
    }

    /** The end of the list: a reply with STATUS set and no trades. */
    public static boolean isEndMarker(AccountMessage message) {
        return message.getBody().getValueList(AccountFields.KEY.getTag()).isEmpty()
                && !message.getBody().getValueList(AccountFields.STATUS.getTag()).isEmpty();
    }

    public boolean isFullSnapshot() {
        return m_fullSnapshot;
    }

    public List<TradeDetails> getTrades() {
        return m_trades;
    }

    @Override
    public String toString() {
        return "TradesResponse[" + (m_fullSnapshot ? "full" : "update") + ", " + m_trades.size() + " trades]";
    }
}
