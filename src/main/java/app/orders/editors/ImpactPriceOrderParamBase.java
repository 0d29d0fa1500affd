/*
 * Base for an order's price fields. The value is a holder of a price object, and the field shows
 * its display price formatted by the order's price rules. Stepping up or down starts from the held
 * price, or from the reference price for the contract and side when no price is set. It moves by
 * the increment that the rules give for that price, stores the result and announces it for
 * accessibility. Subclasses report whether the field is auto-sized and whether fractions are
 * allowed, which onStateChanged and the validity check use.
 */
package app.orders.editors;

import android.text.InputType;
import android.widget.EditText;

import control.OrderPriceUtils;
import control.PriceRules;
import control.Record;

import cylerel.app.R;
import cylerel.shared.activity.orders.OrderEntryFieldSection;
import cylerel.shared.activity.orders.OrderParamValueHolder;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.ui.component.PriceCalculator;

import orders.OrderRulesResponse;

import trading.orders.editor.OrderEditorState;

import utils.LogUtils;

import strings.ResourceStrings;

public abstract class ImpactPriceOrderParamBase extends BaseOrderEditor {

  /**
   * Falls back to the reference price for the record, side and rules when there is no holder or
   * price object, or the display price is null, zero, invalid or unset. For example, a held
   * display price of 0.0 gives the reference price.
   */
  public static Double computeDisplayValue(final OrderParamValueHolder amountHolder, final Record rec, final char side, final OrderRulesResponse oprr) {
    OrderPriceUtils oppu = amountHolder != null ? (OrderPriceUtils) amountHolder.getHeldValue() : null;
    Double result = oppu != null ? oppu.getDisplayPrice() : null;
    return LogUtils.valueOrDefault(result, 0.0) == 0.0 || PriceRules.isInvalid(result) || PriceRules.isUnset(result) ?
        OrderUtils.getReferencePrice(rec, side, oprr) : result;
  }

  public static OrderPriceUtils computeValueForOrder(final OrderParamValueHolder holder, final OrderEditorState dataHolder, final OrderRulesResponse rules, final boolean up) {
    OrderPriceUtils oppu = holder != null ? (OrderPriceUtils) holder.getHeldValue() : null;
    // A missing price object starts at 0.0. Only unset or invalid prices, not zero, are replaced
    // by the reference price, unlike in computeDisplayValue.
    Double result = oppu != null ? oppu.getPrice() : 0.0;
    if (PriceRules.isUnset(result) || PriceRules.isInvalid(result)) {
      result = OrderUtils.getReferencePrice(dataHolder.getRecordOrSnapshot(), dataHolder.side(), rules);
    }
    // The step size comes from the rules for the starting price, and the calculator applies it
    // under the same price rules.
    double scale = OrderUtils.getPriceIncrement(result, rules);
    return up? PriceCalculator.addPrice(result, rules.getPriceRules(), scale) :
        PriceCalculator.subtractPrice(result, rules.getPriceRules(), scale);
  }

  @Override
  public void applyIncrement(boolean isUp) {
    OrderParamValueHolder updatedHolder = new OrderParamValueHolder(
        computeValueForOrder((OrderParamValueHolder) getValue(), getDataHolder(), getOrderRules(), isUp));
    // Stores the value through setAmountHolder so the field text is refreshed as well.
    setAmountHolder(updatedHolder);
    QuotePageList section = getSection();
    // Announces the field label and the new value, so screen readers report the stepped price.
    section.getInputView().announceForAccessibility(ResourceStrings.getString(R.string.ACCESSIBILITY_VALUE_UPDATED, getLabel(), getValue()));
  }

  @Override
  public String formatValue(Object value) {
    return formatValue((OrderParamValueHolder) value);
  }

  public abstract boolean isAutoSized();

  public abstract boolean allowsFractions();

  public final String formatDisplayText(OrderParamValueHolder holder, boolean hasFocus) {
    OrderPriceUtils oppu = (OrderPriceUtils) holder.getHeldValue();
    Double result = oppu != null ? oppu.getDisplayPrice() : null;
    String oldCurrencySign = getOrderRules().getCurrency();
    // The currency symbol is added only while the input is not focused, so the text being edited
    // has no symbol.
    String priceString = !hasFocus? OrderUtils.getCurrencySymbol(oldCurrencySign) : null;
    // A price that is not valid shows as empty text.
    return PriceRules.isValidPrice(result) ? OrderUtils.formatValue(result, getOrderRules().getPriceRules(), priceString) : "";
  }

  public String formatValue(OrderParamValueHolder holder) {
    OrderPriceUtils oppu = (OrderPriceUtils) holder.getHeldValue();
    Double result = oppu != null ? oppu.getDisplayPrice() : null;
    return PriceRules.isValidPrice(result) ? OrderUtils.formatPrice(result, getOrderRules().getPriceRules()) : "";
  }

  public boolean isValidHolder(OrderParamValueHolder holder) {
    OrderPriceUtils oppu = holder != null ? (OrderPriceUtils) holder.getHeldValue() : null;
    // A missing price object is treated as Double.MAX_VALUE, which then passes only if
    // PriceRules.isMaxValue accepts it and allowsFractions is false; any valid price passes.
    double result = oppu != null ? oppu.getDisplayPrice().doubleValue() : Double.MAX_VALUE;
    return PriceRules.isMaxValue(result) && !allowsFractions() || PriceRules.isValidPrice(result);
  }

  @Override public boolean isValidValue(Object value) {
    return isValidHolder((OrderParamValueHolder) value);
  }

  @Override public void onRulesUpdated(OrderRulesResponse rules) {
    super.onRulesUpdated(rules);
    // When the price rules allow negative prices, the signed-number flag is added to the input's
    // existing input type.
    if (rules.getPriceRules().allowsNegative()) {
      QuotePageList section = getSection();
      if (section != null) {
        EditText edit = (EditText) section.getInputView();
        edit.setInputType(edit.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
      }
    }
  }

  public void setAmountHolder(OrderParamValueHolder holder) {
    // The value is stored and validated first; the text is then formatted for the input's focus
    // state at that moment.
    super.setValueFromObject(holder);
    QuotePageList section = getSection();
    if (section != null) {
      String text = formatDisplayText(holder, section.getInputView().hasFocus());
      section.setText(text);
    }
  }

  public ImpactPriceOrderParamBase(OrderEditorState state, OrderSectionBuilder builder) {
    super(state, builder);
  }

  @Override public void setValueFromObject(Object value) {
    setAmountHolder((OrderParamValueHolder) value);
  }

  public void onStateChanged() {
    boolean autoSized = isAutoSized();
    // The auto-sized flag is stored in the editor state along with the section's size mode, and
    // then shown on the section.
    getDataHolder().setAutoSized(autoSized, getSection().getSizeMode());
    getSection().showAutoSized(autoSized);
  }
}
