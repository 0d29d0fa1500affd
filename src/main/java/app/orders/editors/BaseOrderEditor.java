/*
 * Base presenter for one order-entry field. It owns the field's current value, its order rules and
 * the shared editor state, and it drives a QuotePageList section that shows the value. Values
 * arrive from a placed order through applyOrderFromEvent, or from the user through
 * setValueIfChanged or commitValue. Each path stores the value and revalidates it with
 * isValidValue; the two user paths also invalidate the view and notify the listener. Subclasses
 * supply the parsing, formatting, validity and option rules; the defaults here parse and format to
 * null and offer no options.
 */
package app.orders.editors;

import android.view.View;

import util.StringUtils;

import cylerel.shared.activity.orders.OrderEntryFieldSection;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.util.Refreshable;

import java.util.Collections;
import java.util.List;

import orders.OrderFieldLabel;
import orders.OrderRulesResponse;
import orders.OrderView;

import trading.orders.editor.OrderEditorState;

import utils.LogUtils;

abstract public class BaseOrderEditor extends OrderEntryPresenter implements Refreshable {

  public final View rootView;
  public Object value;
  public final OrderEditorState dataHolder;
  public List holderList;
  public OrderRulesResponse orderRules;

  public BaseOrderEditor(OrderEditorState state, OrderSectionBuilder builder) {
    super(builder);
    dataHolder = state;
    rootView = builder.getContainer();
    // getSection casts the base section to QuotePageList, so the section built by createEditor
    // must be one; it receives the editor state right after construction.
    QuotePageList section = getSection();
    if (section instanceof QuotePageList) {
      section.setDataHolder(state);
    }
  }

  @Override
  public OrderEntryFieldSection createEditor(OrderSectionBuilder builder) {
    // The default section has no editor type; subclasses override this method to pass one.
    return new QuotePageList(null, this, builder);
  }

  @Override
  public String getLabel() {
    // A non-empty label from the order rules wins; otherwise the presenter's own label is used.
    OrderFieldLabel control = getOrderRules().getFieldLabel();
    String result = (control != null)? control.getText() : null;
    if (StringUtils.isNotEmpty(result)) {
      return result;
    }
    return super.getLabel();
  }

  @Override
  public void applyOrder(Object event) {
    applyOrderFromEvent((OrderView) event);
  }

  public List getOptions() {
    return Collections.emptyList();
  }

  abstract public void applyOrderFromEvent(OrderView event);

  @Override
  public boolean isVisible() {
    return rootView.getVisibility() == View.VISIBLE;
  }

  public void applyIncrement(boolean upper) {
    LogUtils.err(getClass().getName() + " doesn't support applyIncrement");
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // The && binds tighter than the ||, so a lockable field with exactly one option is forced
    // read-only even when readOnly is false; with the default empty option list only readOnly
    // counts.
    super.setReadOnly(readOnly || getOptions().size() == 1 && isLockable());
  }

  @Override
  public void refresh() {
    OrderEntryFieldSection section = getSection();
    if (section != null) {
      section.refreshView();
    }
  }

  @Override public OrderRulesResponse getOrderRules() {
    // Before the first rules update callers get empty rules instead of null, so getLabel and the
    // subclasses can read the rules without a null check.
    return orderRules != null ? orderRules : OrderRulesResponse.emptyRules();
  }

  @Override public void onRulesUpdated(OrderRulesResponse rules) {
    orderRules = rules;
  }

  @Override
  public void setVisible(boolean isVisible) {
    rootView.setVisibility(isVisible? View.VISIBLE : View.GONE);
  }

  /**
   * Parse string to value
   *
   * @return parsed value
   */
  @Override
  public Object parseValue(String value) {
    return null;
  }

  public Double parsePrice(String valueStr, OrderRulesResponse rules) {
    // Null, empty or blank text parses as 0.0; any other text goes to the rule-aware price parser
    // without being trimmed.
    if (StringUtils.isEmpty(StringUtils.nullToEmpty(valueStr).trim())) {
      return 0.0;
    } else {
      return OrderUtils.parsePriceValue(StringUtils.nullToEmpty(valueStr), rules);
    }
  }

  @Override
  public Object getValue() {
    return value;
  }

  /**
   * Update editor value and request control refresh
   * @param value editor's value
   */
  public void setValueIfChanged(Object value) {
    // Nothing happens when the new value equals the current one, so repeated equal input neither
    // redraws the field nor notifies the listener.
    if (!StringUtils.areEqual(value, getValue())) {
      setValueFromObject(value);
      invalidate(true);
      notifyListener(value);
    }
  }

  /**
   * Update editor value and refresh control
   * @param value editor's value
   */
  @Override
  public void setValueFromObject(Object value) {
    // Only stores and revalidates the value; invalidation and listener notification are left to
    // setValueIfChanged and commitValue.
    this.value = value;
    validate();
  }

  /**
   * Unlike setValueIfChanged, this commits even an unchanged value, and it validates only after
   * the listener has been told.
   */
  public final void commitValue(Object value) {
    this.value = value;
    invalidate(true);
    notifyListener(value);
    validate();
  }


  public final void notifyListener(Object newValue) {
    OrderEntryListener listener = getListener();
    if (listener != null) {
      listener.onValueChanged(this, newValue);
    }
  }

  /**
   * Update editor valid state from the current value.
   */
  @Override public void validate() {
    // A read-only editor state treats every value as valid; otherwise the subclass's isValidValue
    // decides.
    boolean wasAdded = dataHolder.isReadOnly() || isValidValue(getValue());
    setValid(wasAdded);
  }

  public List getHolderList() {
    return holderList;
  }

  public void setHolderList(List holderList) {
    this.holderList = holderList;
  }

  public OrderEditorState getDataHolder() {
    return dataHolder;
  }

  @Override
  public String formatValue(Object value) { return null; }

  public void pushValueToView(Object value) {
    // Changes only what the section displays; the stored value stays as it is.
    getSection().setDisplayValue(value);
  }

  @Override
  public QuotePageList getSection() {
    return (QuotePageList) super.getSection();
  }

  /** The editor edits an order that was already placed (not a new one). */
  public boolean isExistingOrder() {
    return !dataHolder.isNewOrder();
  }

  /** The order or its state changed: the row is redrawn. */
  public void onUpdate() {
    refresh();
  }

  /** The editor state's data changed (mode, account, contract): the row is redrawn. */
  public void onDataChanged() {
    onUpdate();
  }

  /** Shows or hides the row's step (+/-) control, its edit button. */
  public void setStepperVisible(boolean visible) {
    QuotePageList section = getSection();
    // If there is no section or no edit button, nothing changes.
    View stepper = section != null ? section.getEditButton() : null;
    if (stepper != null) {
      stepper.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }
}
