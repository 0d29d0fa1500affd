/*
 * Stop-price field in which order values and typed text are both normalized by the rules'
 * PriceRules; blank or unparsable text becomes the normalized EMPTY_PRICE rather than an error.
 * Fraction support and auto-sizing follow the state's submit-enabled and form-valid flags.
 */
package app.orders.editors;

import control.PriceRules;

import util.StringUtils;

import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderParamValueHolder;
import cylerel.shared.activity.orders.OrderEntryFieldSection;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;

import orders.CodeNamePair;
import orders.OrderView;

import trading.orders.editor.OrderEditorState;

public class ImpactOrderParamStopPrice extends ImpactPriceOrderParamBase {

  public ImpactOrderParamStopPrice(OrderEditorState dataHolder, OrderSectionBuilder viewHolderFactory) {
    super(dataHolder, viewHolderFactory);
  }

  private void setStopPriceValue(Object v) {
    // A Double from the order is normalized directly; anything else, null included, is parsed as
    // text, with null read as an empty string.
    setValue(v instanceof Double
        ? new OrderParamValueHolder(getOrderRules().getPriceRules().normalize((Double) v))
        : parseValue(v != null ? v.toString() : ""));
  }

  @Override
  public OrderEntryFieldSection createEditor(OrderSectionBuilder factory) {
    return new TextOrderEditor(Oe2EditorType.STOP_PRICE, this, factory);
  }

  public CodeNamePair getParamKey() {
    return BaseOrderEntryDataHolder.ROW_5;
  }

  @Override
  public void applyOrderFromEvent(OrderView order) {
    setStopPriceValue(order.getStopPrice());
  }

  @Override
  public int getFocusViewId() {
    return R.id.hidden_focus_requester_stp_price;
  }

  @Override
  public boolean allowsFractions() {
    return getDataHolder().isSubmitEnabled();
  }

  @Override
  public boolean isAutoSized() {
    return getDataHolder().isFormValid();
  }

  @Override
  public OrderParamValueHolder parseValue(String value) {
    String text = OrderEntryPresenter.normalizeInput(value);
    PriceRules rules = getOrderRules().getPriceRules();
    // Blank text and a NumberFormatException both give the normalized empty price, so parsing
    // always returns a holder.
    if (StringUtils.isBlank(text)) {
      return new OrderParamValueHolder(rules.normalize(PriceRules.EMPTY_PRICE));
    }
    try {
      return new OrderParamValueHolder(rules.normalize(parsePrice(StringUtils.nullToEmpty(text), getOrderRules())));
    } catch (NumberFormatException ignored) {
      return new OrderParamValueHolder(rules.normalize(PriceRules.EMPTY_PRICE));
    }
  }
}
