/*
 * Edits the order type, limited to limit, market and stop. The options are the rules' order types
 * that pass rangeValidator, each wrapped in a holder. The holder list is rebuilt on each rules
 * update, and it is built on demand when an order is applied before any rules arrive. An incoming
 * type is matched to a holder in that list by syncWithRange, and the matched holder becomes both
 * the value and the section text. A placed order may keep its current type or change to the single
 * type mapped from it in impactTypeMap; a placed order on a crypto account may only keep its
 * current type.
 */
package app.orders.editors;

import util.StringUtils;

import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryFieldSection;
import cylerel.shared.activity.orders.OrderParamValueHolder;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import orders.CodeNamePair;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import trading.orders.editor.OrderEditorState;

import utils.ArrayUtils;
import utils.LogUtils;
import utils.OrderPredicate;

import app.contract.SecType;

public class ImpactOrderTypeEditor extends BaseOrderEditor {

  /**
   * Maps a placed order's current type token to the one other type it may be changed to.
   */
  public final static Map impactTypeMap;
  /**
   * Content of the result holder when a type is not found in the holder list; it wraps the EMPTY
   * token's code.
   */
  public final static OrderTypeWithFlags defaultOrderType =
      new OrderTypeWithFlags(OrderTypeToken.EMPTY.getCode());

  public final static List impactTypes = Arrays.asList(
      OrderTypeToken.LIMIT,
      OrderTypeToken.MARKET,
      OrderTypeToken.STOP
  );

  public static Map buildImpactMap() {
    Map map = new HashMap();
    // Limit and stop orders may both be changed to market. Market has no entry, so the lookup
    // yields null for a working market order.
    map.put(OrderTypeToken.LIMIT,  OrderTypeToken.MARKET);
    map.put(OrderTypeToken.STOP, OrderTypeToken.MARKET);
    return map;
  }

  static {
    impactTypeMap = buildImpactMap();
  }

  public ImpactOrderTypeEditor(OrderEditorState state, OrderSectionBuilder builder) {
    super(state, builder);
  }

  @Override public OrderEntryFieldSection createEditor(OrderSectionBuilder builder) {
    return new QuotePageList(Oe2EditorType.ORDER_TYPE, this, builder);
  }

  @Override
  public List getOptions() {
    // Filters the rules' order types through rangeValidator, so the options depend on both the
    // rules and the state of the placed order.
    return ArrayUtils.filter(getOrderRules().getOrderTypes(true), rangeValidator);
  }

  public CodeNamePair getParam() {
      return BaseOrderEntryDataHolder.ORDER_TYPE_PARAM;
  }

  @Override
  public String formatValue(Object value) {
    return getOrderTypeText((OrderParamValueHolder) value);
  }

  @Override public void setHolderList(List holderList) {
    super.setHolderList(holderList);
    LogUtils.debug("ImpactOrderType.setData:" + holderList);
  }

  @Override
  public int getFocusViewId() {
    return R.id.hidden_focus_requester;
  }

  @Override
  public void applyOrderFromEvent(OrderView event) {
    // Builds the holder list on demand when an order arrives before any rules update.
    if (LogUtils.isEmptyList(getHolderList())) {
      setHolderList(buildHolderList());
    }
    Object value = event.getOrderType();
    // Handles three input shapes: a flagged type is wrapped directly, a token becomes a flagged
    // type (an empty token gives a null held value), and anything else is matched by its text.
    if (value instanceof OrderTypeWithFlags) {
      OrderParamValueHolder holder = new OrderParamValueHolder((OrderTypeWithFlags) value);
      setValue(syncHolderWithRange(holder));
    } else if (value instanceof OrderTypeToken) {
      value = !OrderTypeToken.isEmpty((OrderTypeToken) value) ? new OrderTypeWithFlags(((OrderTypeToken) value).getCode()) : null;
      OrderParamValueHolder holder = new OrderParamValueHolder((OrderTypeWithFlags) value);
      setValue(syncHolderWithRange(holder));
    } else {
      // Null or empty text gives a holder with no value. Other text is looked up by code or
      // display name, and the result is not synced with the range.
      value = (value == null || StringUtils.isEmpty(value.toString()))? new OrderParamValueHolder(null) : parseValue(value.toString());
      setValue(value);
    }
  }

  public final List buildHolderList() {
    List result = new ArrayList();
    for (Object type : getOptions()) {
      OrderParamValueHolder holder = new OrderParamValueHolder((OrderTypeWithFlags) type);
      result.add(holder);
    }
    return result;
  }

  @Override public OrderParamValueHolder parseValue(String value) {
    // Matching ignores case and accepts either the token's code or its display name. With no
    // match, the result is a new holder wrapping the EMPTY code.
    for (OrderParamValueHolder holder : (List<OrderParamValueHolder>) getHolderList()) {
      OrderTypeToken token = ((OrderTypeWithFlags) holder.getHeldValue()).getToken();
      if (StringUtils.equalsIgnoreCase(token.getCode(), value) || StringUtils.equalsIgnoreCase(token.getDisplayName(), value)) {
        return holder;
      }
    }

    return new OrderParamValueHolder(new OrderTypeWithFlags(OrderTypeToken.EMPTY.getCode()));
  }

  public final OrderParamValueHolder getCurrentHolder() {
    // For a new order the current type is the editor value. For a placed order it is rebuilt from
    // the order details, with the editor value as the fallback when there are no details.
    if (!isExistingOrder()) {
      return(OrderParamValueHolder) getValue();
    }
    OrderTypeWithFlags wOrder = null;
    OrderView.OrderViewAdapter order = getDataHolder().getOrderDetails();
    if (order != null) {
      wOrder = order.buildTypeToken();
    }
    return wOrder != null? new OrderParamValueHolder(wOrder) : (OrderParamValueHolder) getValue();
  }
  
  public String getOrderTypeText(OrderParamValueHolder holder) {
    OrderTypeWithFlags type = (OrderTypeWithFlags) holder.getHeldValue();
    return type != null ? type.getToken().getDisplayName() : "";
  }

  public boolean isImpactHolder(OrderParamValueHolder holder) {
    // A null holder, or one that holds no type, never counts as an impact type.
    OrderTypeWithFlags type = holder != null ? (OrderTypeWithFlags) holder.getHeldValue() : null;
    return type != null && impactTypes.contains(type.getToken());
  }

  public final boolean isAllowedType(OrderTypeWithFlags origType) {
    OrderParamValueHolder currentHolder = getCurrentHolder();
    SecType secType = getDataHolder().getAccountData();

    // New orders, and placed orders with no known current type, may use any of the three impact
    // types.
    if (!isExistingOrder() ||
        OrderParamValueHolder.isEmptyHolder(currentHolder)) {
      return impactTypes.contains(origType.getToken());
    }
    OrderTypeWithFlags currentType = (OrderTypeWithFlags) currentHolder.getHeldValue();
    OrderTypeToken currentTypeToken = currentType != null ? currentType.getToken() : OrderTypeToken.EMPTY;
    // always allow current order type here
    if (StringUtils.areEqual(currentTypeToken, origType.getToken())) {
      return true;
    }
    // On crypto accounts a placed order may only keep its current type, which was already accepted
    // above.
    if (SecType.isCrypto(secType)) {
      return false;
    }
    // Otherwise only the mapped type is allowed. For example, a working stop order allows stop
    // (accepted above) and market (from the map), but not limit.
    OrderTypeToken allowedType = (OrderTypeToken) impactTypeMap.get(currentTypeToken);
    return StringUtils.areEqual(allowedType, origType.getToken());
  }

  public final OrderParamValueHolder syncHolderWithRange(OrderParamValueHolder holder) {
    return syncWithRange(holder, getHolderList(), isExistingOrder());
  }

  /**
   * Finds the incoming holder in the list using equals and returns the list's own instance; when
   * it is absent, the result starts as a holder of the EMPTY-code default.
   */
  public static OrderParamValueHolder syncWithRange(OrderParamValueHolder currentHolder, List holderList, boolean isWorking) {
    OrderParamValueHolder result = new OrderParamValueHolder(defaultOrderType);
    int idx = currentHolder != null &&
        !LogUtils.isEmptyList(holderList)?
        holderList.indexOf(currentHolder) : -1;
    if (idx >= 0) {
      result = (OrderParamValueHolder) holderList.get(idx);
    }
    // An EMPTY result means the type was missing or the list's entry held the empty type. A
    // working order then keeps the incoming holder unchanged, while a new order keeps the empty
    // default.
    if (result.getHeldValue() != null &&
        StringUtils.areEqual(((OrderTypeWithFlags) result.getHeldValue()).getToken(), OrderTypeToken.EMPTY)) {
      // old one out of range do not change if working order
      if (isWorking) {
        LogUtils.warning(String.format("ImpactOrderType.syncWithRange: %s is out of range %s but keep orig since working order.",
            currentHolder, holderList));
        result = currentHolder;
      } else {
        LogUtils.warning(String.format("ImpactOrderType.syncWithRange: %s is out of range %s keep NULL",
            currentHolder, holderList));
      }
    }

    return result;
  }


  public void applyHolder(OrderParamValueHolder holder) {
    // Syncing first means the section text always shows the display name of the type actually
    // stored, or empty text when the holder has no type.
    OrderParamValueHolder syncedHolder = syncHolderWithRange(holder);
    // Calls the base setter directly, because this class's setValueFromObject routes back into
    // applyHolder.
    super.setValueFromObject(syncedHolder);
    OrderTypeWithFlags type = syncedHolder != null ? (OrderTypeWithFlags) syncedHolder.getHeldValue() : null;
    QuotePageList section = getSection();
    if (section != null) {
      section.setText(type != null ? type.getToken().getDisplayName() : "");
    }
  }

  public void onStateChanged() {
    // Visibility follows the editor state's flag for a hidden order type.
    setVisible(!getDataHolder().isOrderTypeHidden());
  }
  
  @Override public boolean isValidValue(Object value) {
    OrderParamValueHolder holder = (OrderParamValueHolder) value;
    // A value is valid when its held type is limit, market or stop; the limits for placed orders
    // are not checked here.
    return isImpactHolder(holder);
  }

  /**
   * Calls isAllowedType each time it is asked, so the filter follows the current order and its
   * current type.
   */
  public final OrderPredicate rangeValidator = new OrderPredicate() {
    public boolean accept(Object value) {
      return isAllowedType((OrderTypeWithFlags) value);
    }
  };

  @Override
  public void onRulesUpdated(OrderRulesResponse rules) {
    super.onRulesUpdated(rules);
    // The holder list is rebuilt after the rules are stored, because getOptions reads them.
    setHolderList(buildHolderList());
  }

  @Override
  public void setValueFromObject(Object value) {
    // All value setting goes through applyHolder, so every value is synced with the holder list
    // before it is stored.
    applyHolder((OrderParamValueHolder) value);
  }
}
