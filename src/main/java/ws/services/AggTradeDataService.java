/*
 * Builds a trades snapshot request, sends it over the shared STOMP WebSocket and turns the reply
 * into trade objects for a listener. requestTradesForDay fills in the selected account, the JVM
 * default time zone and yyyyMMdd dates, then calls requestTrades. requestTrades writes the JSON
 * body, wraps it in a subscribe request aimed at /trades/snapshot, and hands it to the base class
 * together with a TradesSnapshotCommand keyed by the same request id. When a frame whose
 * subscription header matches that id arrives, the command parses the trades array and the
 * has_more flag into AggTradeData objects and passes them to the listener, or reports an error.
 * AggTradeDataFields supplies the JSON key of every trade field, both for the request's field mask
 * and for parsing.
 */
package ws.services;

import account.Account;

import control.Control;
import control.OrderSide;

import gc.StompFrame;

import app.contract.SecType;

import util.LogSink;
import util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.StompRequest;

/**
 * Aggregated trade data requests.
 *
 * Launches a full snapshot.
 * - The snapshot will contain up to 10k trades. If additional trades are matched, you will receive the has_more: true indicator.
 */
public class AggTradeDataService extends BaseWebSocketService {
  /**
   * Sent as the limit by requestTradesForDay after a cast to int; 10000 fits an int without loss.
   */
  public static final long TOTAL_TRADES_LIMIT = 10000L;
  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a block that
   * locks on it. It has no explicit time zone, so it formats in the JVM default zone, the same
   * zone that requestTradesForDay sends as time_zone.
   */
  public static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully built object to
   * other threads.
   */
  public static volatile AggTradeDataService instance = null;

  /**
   * Callbacks to return received trade data
   */
  public interface AggTradeDataListener {
    /**
     * Callback to handle snapshot data
     *
     * @param trades  - trade data
     * @param hasMore - indicator that more trades matched than the snapshot contains
     */
    void onTrades(List<AggTradeData> trades, boolean hasMore);

    /**
     * Callback to handle errors
     */
    void onError(String errorMessage);
  }

  /**
   * The name "agg-trade-data" becomes the service name, which is used as the topic of each
   * snapshot request and in the STOMP connect request the base class sends.
   */
  public AggTradeDataService() {
    super("agg-trade-data");
    if (Control.isDebugMode()) {
      getLog().log(".created");
    }
  }

  /**
   * The first null check skips the lock once the instance exists. The second check, inside the
   * lock, stops two threads that both saw null from each creating an instance.
   */
  public static AggTradeDataService getInstance() {
    if (instance == null) {
      synchronized (AggTradeDataService.class) {
        if (instance == null) {
          instance = new AggTradeDataService();
        }
      }
    }
    return instance;
  }

  /**
   * Used as the prefix of request ids, so successive requests get ids "transactions-trades-0",
   * "transactions-trades-1", and so on.
   */
  @Override
  public String getTopicName() {
    return "transactions-trades";
  }

  /**
   * Returns the request id, or null when building the JSON fails; in that case nothing is sent and
   * the listener is never called. accounts and fields must not be null, because both are iterated.
   * limit is sent as given, with no clamping.
   */
  public String requestTrades(List<String> accounts, String timeZone, String from, String to,
                              int limit, List<AggTradeDataFields> fields, AggTradeDataListener listener) {
    getLog().log(".requestTrades: accounts=" + accounts + "; timeZone=" + timeZone
                 + "; from=" + from + "; to=" + to + "; limit=" + limit + "; fields=" + fields);
    try {
      JSONObject request = new JSONObject();
      JSONArray accountsArray = new JSONArray();
      accounts.forEach(accountsArray::put);
      request.put("accounts", accountsArray);

      JSONArray fieldsArray = new JSONArray();
      // The field mask holds wire names in list order; allFields gives declaration order.
      fields.stream().map(AggTradeDataFields::getName).forEach(fieldsArray::put);
      request.put("field_mask", fieldsArray);

      request.put("from", from);
      request.put("to", to);
      request.put("time_zone", timeZone);
      request.put("limit", limit);

      String content = request.toString();
      if (Control.isDebugMode()) {
        getLog().log(" content=" + content);
      }

      // One id is generated here and used both as the subscription id of the request and as the
      // key under which sendMessage registers the command, so that the reply can be routed back to
      // it.
      StompRequest.SubscribeRequest beginCommand = new TradesSnapshotRequest(nextRequestId(), getName(), content);
      sendMessage(beginCommand, new TradesSnapshotCommand(getLog(), listener));
      // The caller can pass this id to removeCommand to stop routing replies to the listener.
      return beginCommand.getRequestId();
    } catch (JSONException je) {
      getLog().err(".requestTrades request was not sent. JSON error: " + je.getMessage(), je);
    }
    return null;
  }

  /**
   * Returns null without calling the listener when no account is selected. Both dates become
   * eight-digit year-month-day strings, so any time of day is dropped; equal calendar days give
   * equal from and to values.
   */
  public String requestTradesForDay(Date startDate, Date endDate, AggTradeDataListener listener) {
    Account account = Control.getInstance().getSelectedAccount();
    if (account == null) {
      getLog().err(".requestTrades Account is null");
      return null;
    }
    List<String> accounts = Collections.singletonList(account.getAccountId());
    // A zone id string such as "UTC", taken from the JVM default.
    String timeZone = TimeZone.getDefault().toZoneId().getId();
    String from;
    String to;
    // Both formats happen under one lock on the shared formatter.
    synchronized (dateFormat) {
      from = dateFormat.format(startDate);
      to = dateFormat.format(endDate);
    }
    // Asks for every field, so every AggTradeData member can be filled.
    List<AggTradeDataFields> fields = AggTradeDataFields.allFields();
    return requestTrades(accounts, timeZone, from, to, (int) (TOTAL_TRADES_LIMIT), fields, listener);
  }

  /**
   * A subscribe request whose destination header is set to the snapshot endpoint.
   */
  public static class TradesSnapshotRequest extends StompRequest.SubscribeRequest {
    public TradesSnapshotRequest(String reqId, String topic, String content) {
      super(reqId, topic, content);
      setHeader("destination", "/trades/snapshot");
    }
  }

  /**
   * Handles the reply to one snapshot request. handleMessage returns true for every frame,
   * including unknown ones, so the base class removes the command after the first frame it routes
   * here.
   */
  public static class TradesSnapshotCommand extends ServiceCommand {
    public final AggTradeDataListener listener;

    public TradesSnapshotCommand(LogSink logger, AggTradeDataListener listener) {
      super(logger, "TradesSnapshotCommand");
      this.listener = listener;
    }

    @Override
    public boolean handleMessage(StompFrame message) {
      String messageTypeName = message.getCommand();
      getLogger().log(".onMessage action=" + messageTypeName);

      // An unknown frame type still ends the command, and the listener is not notified.
      MessageType messageType = MessageType.getByName(messageTypeName);
      if (messageType == null) {
        getLogger().err(".onMessage Unknown message type=" + messageTypeName);
        return true;
      }

      switch (messageType) {
        // The base class's onMessage passes only MESSAGE frames to commands; the CONNECTED and
        // ERROR cases here cover any other caller.
        case CONNECTED: // Nothing to do
          break;
        case MESSAGE:
          String body = message.getBody();
          if (Control.isDebugMode()) {
            getLogger().log(" body=" + body);
          }
          boolean delivered = false;
          try {
            // A parse failure here, such as a single bad trade or a missing has_more, is logged and
            // reported through onError. An exception thrown by onTrades is only logged.
            JSONObject data = new JSONObject(body);
            // A missing "trades" key throws and is reported through onError. An empty array gives
            // onTrades an empty list.
            JSONArray tradesArray = data.getJSONArray("trades");
            int tradesCount = tradesArray.length();
            List<AggTradeData> trades = new ArrayList<>();
            for (int i = 0; i < tradesCount; i++) {
              JSONObject tradeJson = tradesArray.getJSONObject(i);
              // Any trade that lacks account_id or trade_time throws, and the whole batch is lost,
              // not just that trade.
              trades.add(new AggTradeData(tradeJson));
            }
            boolean hasMore = data.getBoolean("has_more");

            // Set just before the callback, so the catch block can tell a parse failure, where
            // this is still false, from a failure inside onTrades.
            delivered = true;
            listener.onTrades(trades, hasMore);
          } catch (Exception e) {
            getLogger().err(".onMessage error: " + e, e);
            if (!delivered) {
              listener.onError(e.toString());
            }
          }
          break;
        case ERROR:
          // Takes the text from the "message" header; the listener receives it as is, even when
          // the header is absent.
          String errorMessage = message.getHeader("message");
          getLogger().err(".onMessage errorMessage=" + errorMessage);
          listener.onError(errorMessage);
          break;
      }
      return true;
    }
  }

  /**
   * A single trade of a trades snapshot.
   */
  public static class AggTradeData {
    /**
     * All fields are final and set once from one JSON trade object.
     */
    public final String m_tradeId;
    public final String m_exchangeTradeId;
    public final String m_accountId;
    public final String m_conidEx;
    public final String m_orderType;
    public final String m_description;
    public final OrderSide m_side;
    public final String m_symbol;
    public final String m_currency;
    public final SecType m_secType;
    public final String m_putOrCall;
    public final Boolean m_isEventContract;
    public final Date m_tradeTime;
    public final String m_exchange;
    public final double m_size;
    public final double m_price;
    public final double m_commission;
    public final double m_netAmount;
    public final double m_realizedPnl;
    public final long m_orderId;
    public final String m_contractClarificationType;

    /**
     * Only account_id and trade_time are required: getString and getLong throw JSONException when
     * they are absent. Every other key is optional, and the org.json opt methods fill defaults: an
     * empty string for text, NaN for doubles, 0 for longs and false for booleans.
     */
    public AggTradeData(JSONObject data) throws JSONException {
      m_tradeId = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.trade_id));
      m_exchangeTradeId = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exchange_trade_id));
      m_accountId = data.getString(AggTradeDataFields.nameOf(AggTradeDataFields.account_id));
      m_conidEx = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.conid_ex));
      m_orderType = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.order_type));
      m_description = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.description));
      // When the key is absent, fromCode receives an empty string, and the same holds for sec_type
      // below.
      m_side = OrderSide.fromCode(data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.side)));
      m_symbol = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.symbol));
      m_currency = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.currency));
      m_secType = SecType.fromCode(data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.sec_type)));
      m_putOrCall = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.put_or_call));
      // optBoolean returns a primitive, so this field holds false when the key is absent, never
      // null.
      m_isEventContract = data.optBoolean(AggTradeDataFields.nameOf(AggTradeDataFields.is_event_contract));
      // The value is taken as milliseconds since the epoch, which is what the Date(long)
      // constructor expects.
      m_tradeTime = new Date(data.getLong(AggTradeDataFields.nameOf(AggTradeDataFields.trade_time)));
      m_exchange = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.exchange));
      // Absent numeric keys become NaN. Because NaN != 0 is true, toString then prints
      // "size=NaN;", while a real zero is left out.
      m_size = data.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.size));
      m_price = data.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.price));
      m_commission = data.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.commission));
      m_netAmount = data.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.net_amount));
      m_realizedPnl = data.optDouble(AggTradeDataFields.nameOf(AggTradeDataFields.realized_pnl));
      // An absent order_id becomes 0, which toString leaves out.
      m_orderId = data.optLong(AggTradeDataFields.nameOf(AggTradeDataFields.order_id));
      m_contractClarificationType = data.optString(AggTradeDataFields.nameOf(AggTradeDataFields.contract_clarification_type));
    }

    public String getTradeId() {
      return m_tradeId;
    }

    public String getExchangeTradeId() {
      return m_exchangeTradeId;
    }

    public String getAccountId() {
      return m_accountId;
    }

    public String getConidEx() {
      return m_conidEx;
    }

    public String getOrderType() {
      return m_orderType;
    }

    public String getDescription() {
      return m_description;
    }

    public OrderSide getSide() {
      return m_side;
    }

    public String getSymbol() {
      return m_symbol;
    }

    public String getCurrency() {
      return m_currency;
    }

    public SecType getSecType() {
      return m_secType;
    }

    public String getPutOrCall() {
      return m_putOrCall;
    }

    public Boolean getIsEventContract() {
      return m_isEventContract;
    }

    public Date getTradeTime() {
      return m_tradeTime;
    }

    public String getExchange() {
      return m_exchange;
    }

    public double getSize() {
      return m_size;
    }

    public double getPrice() {
      return m_price;
    }

    public double getCommission() {
      return m_commission;
    }

    public double getNetAmount() {
      return m_netAmount;
    }

    public double getRealizedPnl() {
      return m_realizedPnl;
    }

    public long getOrderId() {
      return m_orderId;
    }

    public String getContractClarificationType() {
      return m_contractClarificationType;
    }

    /**
     * Builds "AggTradeData[key=value;...]", leaving out empty strings and zero numbers. side,
     * sec_type and trade_time are always printed. For example, a trade with trade_id "T1",
     * account_id "A1" and price 2.5 begins "AggTradeData[trade_id=T1;account_id=A1;side=".
     */
    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      out.append("AggTradeData[");

      String tradeId = getTradeId();
      if (StringUtils.isNotEmpty(tradeId)) {
        out.append("trade_id=").append(tradeId).append(';');
      }
      String exchangeTradeId = getExchangeTradeId();
      if (StringUtils.isNotEmpty(exchangeTradeId)) {
        out.append("exchange_trade_id=").append(exchangeTradeId).append(';');
      }
      String accountId = getAccountId();
      if (StringUtils.isNotEmpty(accountId)) {
        out.append("account_id=").append(accountId).append(';');
      }
      String conidEx = getConidEx();
      if (StringUtils.isNotEmpty(conidEx)) {
        out.append("conid_ex=").append(conidEx).append(';');
      }
      String orderType = getOrderType();
      if (StringUtils.isNotEmpty(orderType)) {
        out.append("order_type=").append(orderType).append(';');
      }
      String description = getDescription();
      if (StringUtils.isNotEmpty(description)) {
        out.append("description=").append(description).append(';');
      }
      out.append("side=").append(getSide().getCode()).append(';');
      String symbol = getSymbol();
      if (StringUtils.isNotEmpty(symbol)) {
        out.append("symbol=").append(symbol).append(';');
      }
      String currency = getCurrency();
      if (StringUtils.isNotEmpty(currency)) {
        out.append("currency=").append(currency).append(';');
      }
      out.append("sec_type=").append(getSecType().toString()).append(';');
      String putOrCall = getPutOrCall();
      if (StringUtils.isNotEmpty(putOrCall)) {
        out.append("put_or_call=").append(putOrCall).append(';');
      }
      Boolean isEventContract = getIsEventContract();
      if (isEventContract != null) {
        out.append("is_event_contract=").append(isEventContract).append(';');
      }
      // Date.toString renders the time in the JVM default zone.
      out.append("trade_time=").append(getTradeTime()).append(';');
      String exchange = getExchange();
      if (StringUtils.isNotEmpty(exchange)) {
        out.append("exchange=").append(exchange).append(';');
      }
      double size = getSize();
      if (size != 0) {
        out.append("size=").append(size).append(';');
      }
      double price = getPrice();
      if (price != 0) {
        out.append("price=").append(price).append(';');
      }
      double commission = getCommission();
      if (commission != 0) {
        out.append("commission=").append(commission).append(';');
      }
      double netAmount = getNetAmount();
      if (netAmount != 0) {
        out.append("net_amount=").append(netAmount).append(';');
      }
      double realizedPnl = getRealizedPnl();
      if (realizedPnl != 0) {
        out.append("realized_pnl=").append(realizedPnl).append(';');
      }
      long orderId = getOrderId();
      if (orderId != 0) {
        out.append("order_id=").append(orderId).append(';');
      }
      String contractClarificationType = getContractClarificationType();
      if (StringUtils.isNotEmpty(contractClarificationType)) {
        out.append("contract_clarification_type=").append(contractClarificationType).append(';');
      }
      out.append("]");
      return out.toString();
    }
  }

  /**
   * Each constant's wire name equals its own name. The same names are used as field_mask entries
   * in the request and as keys when parsing a trade.
   */
  public enum AggTradeDataFields {
    trade_id("trade_id"),
    exchange_trade_id("exchange_trade_id"),
    account_id("account_id"),
    conid_ex("conid_ex"),
    order_type("order_type"),
    description("description"),
    side("side"),
    symbol("symbol"),
    currency("currency"),
    sec_type("sec_type"),
    put_or_call("put_or_call"),
    is_event_contract("is_event_contract"),
    trade_time("trade_time"),
    exchange("exchange"),
    size("size"),
    price("price"),
    commission("commission"),
    net_amount("net_amount"),
    realized_pnl("realized_pnl"),
    order_id("order_id"),
    contract_clarification_type("contract_clarification_type");

    /**
     * Static form of getName, used by the AggTradeData constructor.
     */
    public static String nameOf(AggTradeDataFields field) {
      return field.m_name;
    }

    /**
     * Returns all 21 constants in declaration order. The list is fixed-size, so adding to it
     * throws.
     */
    public static List<AggTradeDataFields> allFields() {
      return Arrays.asList(values());
    }

    private final String m_name;

    AggTradeDataFields(String name) {
      m_name = name;
    }

    public String getName() {
      return m_name;
    }
  }
}
