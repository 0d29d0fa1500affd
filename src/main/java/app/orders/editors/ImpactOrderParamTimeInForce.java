/*
 * Time-in-force field whose choices are the rules' TIF specs, filtered by an OrderTypeFilter and
 * wrapped in holders. Incoming values, whether an OrderSpec or plain text, are matched first
 * against that holder list and then against the rules' specs. A value is valid only when its TIF
 * is set, is not NONE, and allows the current order type token; getTifError builds the matching
 * message. Rule updates and refreshTifs rebuild the holder list.
 */
package app.orders.editors;

import util.StringUtils;

import cylerel.app.R;
import cylerel.impact.orders.ImpactOrderEntryDataHolder;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderParamValueHolder;
import cylerel.shared.activity.orders.OrderTypeFilter;
import cylerel.shared.activity.orders.RegularTifDropDown;
import cylerel.shared.activity.orders.ViewHolderBase;
import cylerel.shared.activity.orders.ViewHolderFactory;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import orders.CodeNamePair;
import orders.OrderRulesResponse;
import orders.OrderSpec;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;
import orders.TimeInForce;

import strings.ResourceStrings;

import utils.ArrayUtils;
import utils.LogUtils;

public class ImpactOrderParamTimeInForce extends BaseOrderEditor {
  public final OrderTypeFilter tifAdapter;
  public static List ALL_TIF = Arrays.asList(TimeInForce.BASIC);

  public ImpactOrderParamTimeInForce(ImpactOrderEntryDataHolder dataHolder, ViewHolderFactory factory) {
    super(dataHolder, factory);
    tifAdapter = new OrderTypeFilter(dataHolder);
  }

  /**
   * Swaps the given holder for the equal one already in options, so the stored value is the list's
   * own instance. Failing that, a rules spec equal to the holder's spec is wrapped in a new
   * holder. With no match the input comes back unchanged, and null stays null.
   */
  private OrderParamValueHolder resolveTifHolder(OrderParamValueHolder selected, List options) {
    if (selected == null) {
      return null;
    }

    int idx = LogUtils.isEmpty(options) ? -1 : options.indexOf(selected);
    if (idx < 0) {
      // look the spec up in the rules' TIF specs.
      List orderTypes = orderRules().getTifSpecs();
      int typeIdx = LogUtils.isNotEmpty(orderTypes) ? orderTypes.indexOf(selected.getValue()) : -1;
      if (typeIdx >= 0) {
        OrderSpec spec = (OrderSpec) orderTypes.get(typeIdx);
        selected = new OrderParamValueHolder(spec);
      }
    } else {
      selected = (OrderParamValueHolder) options.get(idx);
    }
    return selected;
  }

  @Override
  public ViewHolderBase createEditor(ViewHolderFactory factory) {
    return new TifOrderEditor(Oe2EditorType.TIF, this, factory);
  }

  @Override
  public List getOptions() {
    List items = orderRules().getTifSpecs();
    return !LogUtils.isEmpty(items)
        ? ArrayUtils.filter(items, tifAdapter)
        : Collections.emptyList();
  }

  @Override
  public String getTifError() {
    // An error is returned only when the spec has a TIF, an order type token exists, and the
    // spec's order types do not allow that token; null means there is no error.
    OrderSpec spec = (OrderSpec) ((OrderParamValueHolder) currentValue()).getValue();
    TimeInForce tif = spec != null ? spec.getExchangeKey() : null;
    List orderTypes = spec != null ? spec.getOrderTypes() : null;

    OrderTypeWithFlags orderType = getDataHolder().getOrderTypeState();
    OrderTypeToken token = orderType != null ? orderType.getOrderTypeToken() : null;
    if (tif != null && token != null && !RegularTifDropDown.isTokenAllowed(orderTypes, token)) {
      return ResourceStrings.getFormattedString(
          R.string.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE_ERROR,
          tif.getDescription(),
          tif.getCode(),
          token.getDescription(),
          token.getDisplayName());
    }

    return null;
  }

  @Override
  public CodeNamePair getParamKey() {
    return BaseOrderEntryDataHolder.ROW_8;
  }

  @Override
  public String formatValue(Object value) {
    return formatTif((OrderParamValueHolder) value);
  }

  @Override
  public void setHolderList(List list) {
    super.setHolderList(list);
    LogUtils.logInfo("ImpactOrderParamTimeInForce.setData:" + list);
  }

  @Override
  public void applyOrderFromEvent(OrderView order) {
    // An empty holder list is rebuilt from the filtered options before the order's TIF is
    // resolved; an empty rebuild leaves the list as it is.
    List stored = getHolderList();
    if (LogUtils.isEmpty(stored)) {
      List rebuilt = buildTifHolders();
      if (!LogUtils.isEmpty(rebuilt)) {
        setHolderList(rebuilt);
      }
    }

    Object rawTif = order.getTifValue();
    if (rawTif instanceof OrderSpec) {
      setValue(resolveTifHolder(new OrderParamValueHolder((OrderSpec) rawTif), getHolderList()));
      return;
    }

    // A TIF that is not an OrderSpec is matched as text, and a placeholder spec is only created
    // when the state reports submitted.
    setValue(findTifByText(
        StringUtils.asString(rawTif),
        getHolderList(),
        getDataHolder().isSubmitted()));
  }

  public void applyDefaultTif() {
    // Applies a TIF only when RegularTifDropDown forces one for these rules, holders, new-order
    // flag and entry source.
    OrderSpec forcedTif = RegularTifDropDown.getForcedTif(
        orderRules(),
        getSelectedTifs(),
        getDataHolder().isNewOrder(),
        getDataHolder().getEntrySource());

    if (forcedTif != null) {
      setValue(new OrderParamValueHolder(forcedTif));
    }
  }

  @Override
  public int getFocusRequesterId() {
    return R.id.hidden_focus_requester_tif;
  }

  private List buildTifHolders() {
    List list = new ArrayList();
    List tifs = getOptions();
    Iterator it = tifs.iterator();
    while (it.hasNext()) {
      OrderSpec item = (OrderSpec) it.next();
      list.add(new OrderParamValueHolder(item));
    }
    return list;
  }

  public String formatTif(OrderParamValueHolder holder) {
    OrderSpec spec = (OrderSpec) holder.getValue();
    return spec.getExchangeKey().getDescription();
  }

  public final List getSelectedTifs() {
    List result = new ArrayList();
    List holders = getHolderList();
    if (LogUtils.isNotEmpty(holders)) {
      for (OrderParamValueHolder holder : (List<OrderParamValueHolder>) holders) {
        result.add((OrderSpec) holder.getValue());
      }
    }
    return result;
  }

  public final boolean isTifCompatible(OrderSpec item) {
    TimeInForce tif = item != null ? item.getExchangeKey() : null;
    // A missing TIF or NONE is never compatible.
    if (tif == null || StringUtils.equalsSafe(tif, TimeInForce.NONE)) {
      return false;
    }

    OrderTypeWithFlags orderType = getDataHolder().getOrderTypeState();
    OrderTypeToken token = orderType != null ? orderType.getOrderTypeToken() : null;
    return RegularTifDropDown.isTokenAllowed(item.getOrderTypes(), token);
  }

  public boolean isHolderCompatible(OrderParamValueHolder value) {
    OrderSpec item = value != null ? (OrderSpec) value.getValue() : null;
    return isTifCompatible(item);
  }

  public void setTifHolder(OrderParamValueHolder value) {
    // Stored through the parent setter, since setValueFromObject here calls this method. The text
    // reads SELECT for NONE, the TIF description otherwise, and is empty with no value.
    OrderParamValueHolder selected = resolveTifHolder(value, getHolderList());
    super.setValueFromObject(selected);

    OrderSpec spec = null;
    if (selected != null) {
      spec = (OrderSpec) selected.getValue();
    }

    QuotePageList layout = editor();
    if (layout != null) {
      if (spec != null) {
        TimeInForce tif = spec.getExchangeKey();
        layout.setDisplayText(
            StringUtils.equalsSafe(tif, TimeInForce.NONE)
                ? ResourceStrings.getString(R.string.SELECT)
                : tif.getDescription());
      } else {
        layout.setDisplayText("");
      }
    }
  }

  public void refreshTifs() {
    setHolderList(buildTifHolders());
    onUpdate();
  }

  public final OrderParamValueHolder findTifByText(String text, List set, boolean allowPlaceholder) {
    // Matches in up to three steps: by key in the given set, then in the rules' TIF specs, then,
    // when allowed and the text is not blank, by building a new spec from the text.
    OrderParamValueHolder holder = OrderUtils.findParamValueHolderByKey(set, text);
    if (OrderSpec.isSpecMatch((OrderSpec) holder.getValue())) {
      holder = OrderUtils.findParamValueHolder(orderRules().getTifSpecs(), text);
    }
    if (OrderSpec.isSpecMatch((OrderSpec) holder.getValue()) && allowPlaceholder && StringUtils.hasText(StringUtils.nullToEmpty(text.trim()))) {
      holder = new OrderParamValueHolder(new OrderSpec(text, -1, true));
    }
    return holder;
  }

  @Override
  public void refreshEnabledState() {
    // The TIF is disabled while the state is advanced.
    setEnabled(!getDataHolder().isAdvanced());
  }

  @Override
  public boolean isValidValue(Object value) {
    return isHolderCompatible((OrderParamValueHolder) value);
  }

  @Override
  public void onRulesUpdated(OrderRulesResponse rules) {
    super.onRulesUpdated(rules);
    // The holder list is rebuilt after each rules update so that the options follow the new specs
    // and filter.
    setHolderList(buildTifHolders());
  }

  @Override
  public void setValueFromObject(Object newValue) {
    setTifHolder((OrderParamValueHolder) newValue);
  }
}
