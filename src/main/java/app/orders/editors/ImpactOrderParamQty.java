/*
 * Edits an order's quantity field, which holds either a unit count or a cash amount, and keeps its
 * label, keyboard type, step increment and stepper in line with the order rules and editor state.
 * Several methods, including updateIncrement, syncStepper and the stepper's coarse ranges, treat
 * the state's isReadOnly flag as amount mode, while recalculateValue and updateDisplayText take
 * the mode as a parameter. Rule updates reset the currency, increment and input type. syncStepper
 * loads the current value and rules into the shared QuantityStepper before applyIncrement steps it
 * or getStepper copies it. Values travel as an OrderParamValueHolder wrapping a Double, and
 * setValueAndDisplay both stores a value and writes its formatted text to the section.
 */
package app.orders.editors;

import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Range;
import android.widget.EditText;
import android.widget.TextView;

import account.Account;

import control.ContractInfo;
import control.OrderSide;

import util.StringUtils;

import cylerel.app.R;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.CryptoDisplayRule;
import cylerel.shared.activity.orders.OrderParamValueHolder;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.activity.orders.OrderEntryFieldSection;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;
import scannercore.ContractDetails;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.util.BaseUIUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;

import orders.CodeNamePair;
import orders.OrderRulesResponse;
import orders.OrderStatuses;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import strings.ResourceStrings;

import trading.orders.editor.OrderEditorState;

import utils.LogUtils;
import utils.NumberUtils;

import app.contract.SecType;

public class ImpactOrderParamQty extends BaseOrderEditor {
  /**
   * Set up in the constructor; in this class it is read only by parseValue.
   */
  public final DecimalFormat quantityFormat = NumberUtils.createDecimalFormat();
  /**
   * Step size for the stepper and the rounding base for quantity mode in recalculateValue; it
   * starts at 0.01 and updateIncrement replaces it with a whole number, falling back to 100.
   */
  public Double increment = 0.01;
  public String currency;
  public String warningText;
  public String helperText;
  /**
   * One shared stepper whose anchor, tick size and limits are rewritten by syncStepper;
   * applyIncrement and getStepper both sync it before using it.
   */
  public final PriceLadder stepper;
  public static final Double ZERO = 0.0;

  public ImpactOrderParamQty(OrderEditorState dataHolder, OrderSectionBuilder viewHolderFactory) {
    super(dataHolder, viewHolderFactory);
    quantityFormat.setRoundingMode(RoundingMode.FLOOR);
    quantityFormat.setMinimumIntegerDigits(1);
    quantityFormat.setMinimumFractionDigits(2);
    quantityFormat.setGroupingUsed(false);
    // Starts at anchor 0 with tick 0.01; syncStepper overwrites both before the stepper is used.
    stepper = new QuantityStepper(ZERO, 0.01, dataHolder);
  }

  @Override
  public OrderEntryFieldSection createEditor(OrderSectionBuilder factory) {
    return new QuantityOrderEditor(Oe2EditorType.QUANTITY, this, factory);
  }

  /**
   * Steps the quantity one increment up or down and announces the new value for accessibility.
   *
   * @param maxPrice If set to true, the quantity is stepped up; otherwise it is stepped down.
   */
  @Override
  public void applyIncrement(boolean maxPrice) {
    // A missing value is treated as 0, so stepping from an empty field starts at zero.
    Double value = (Double) ((OrderParamValueHolder) getValue()).getValue();
    if (value == null) {
      value = ZERO;
    }
    Double qty = value;
    Double incValue = increment;
    // The stepper is synced first; only when it reports needing a rebuild is it re-anchored on the
    // current value and asked for a direction-biased increment, which then replaces the plain
    // increment.
    syncStepper();
    if (stepper.needsRebuild()) {
      stepper.setAnchorPrice(qty).setTickSize(incValue);
      stepper.rebuild();
      incValue = stepper.incrementWithBias(qty, maxPrice);
    }
    Double decValue = OrderUtils.roundToIncrement(qty, incValue, maxPrice);
    // The value is first rounded against the pressed direction and then moved one increment, so a
    // value between increments moves to the nearer boundary in the pressed direction.
    double v = maxPrice
        ? OrderUtils.roundToIncrement(decValue + incValue, incValue, false)
        : OrderUtils.roundToIncrement(decValue - incValue, incValue, true);
    // Going through setValueAndDisplay updates the field text as well, and the announcement reads
    // the label for the read-only mode plus the new number.
    setValueAndDisplay(new OrderParamValueHolder(v));
    getSection().getInputView().announceForAccessibility(
        ResourceStrings.getFormattedString(
            R.string.ACCESSIBILITY_VALUE_UPDATED,
            getQuantityLabel(getDataHolder().isReadOnly()),
            v));
  }

  public CodeNamePair getParamKey() {
    return BaseOrderEntryDataHolder.ROW_2;
  }

  @Override
  public String formatValue(Object value) {
    return formatHolder((OrderParamValueHolder) value);
  }

  @Override
  public void applyOrderFromEvent(OrderView order) {
    // A Double size is used as is; any other value is turned into text with StringUtils.asString
    // and parsed, and parseValue yields 0 when parsing fails.
    Object qRaw = order.getSize();
    setValue(
        qRaw instanceof Double
            ? new OrderParamValueHolder((Double) qRaw)
            : parseValue(StringUtils.asString(qRaw)));
    // The field becomes read-only only when all three hold: it is an existing order, the order has
    // an id, and its status counts as pre-submitted.
    boolean lockEnabled = !isExistingOrder() || (order.orderId() == null)
        || !OrderStatuses.isPreSubmitted(order.getOrdStatus() != null ? order.getOrdStatus().toString() : null);
    setReadOnly(!lockEnabled);

    Boolean amountMode = order.isCashQuantity();
    OrderEditorState state = getDataHolder();
    // A crypto display rule, when present, overrides the order's cash-quantity flag; if neither
    // gives a mode, the state and view are left as they are.
    CryptoDisplayRule cryptoDisplayRule = state.getCryptoDisplayRule();
    if (cryptoDisplayRule != null) {
      amountMode = cryptoDisplayRule.isAmountMode();
    }
    if (amountMode != null) {
      // The mode is written to the state with setSubmitting, and the current value is pushed to
      // the view again so that it shows in that mode.
      state.setSubmitting(amountMode);
      if (getValue() != null) {
        pushValueToView((OrderParamValueHolder) getValue());
      }
    }
  }

  @Override
  public int getFocusViewId() {
    return R.id.hidden_focus_requester_qty;
  }

  /**
   * Converts the stored number between quantity and amount with the reference price, as amount /
   * price or quantity * price. For example, in amount mode 7 units at 153.2 give 1072.4; with a
   * cash increment of 10 this rounds to 107 steps, which gives 1070.
   */
  public void recalculateValue(boolean isAmountMode) {
    updateDisplayText(isAmountMode);
    updateIncrement();
    ((QuantityOrderEditor) getSection()).setAmountMode(isAmountMode);

    OrderParamValueHolder holder = (OrderParamValueHolder) getValue();
    // No conversion happens without a holder or a number, or with the Double.MAX_VALUE marker; the
    // label, increment and section mode above are still updated.
    if (StringUtils.isNull(holder)
        || holder.getValue() == null
        || ((Double) holder.getValue()) == Double.MAX_VALUE) {
      return;
    }
    Double qty = (Double) holder.getValue();
    Double price = getDataHolder().getReferencePrice();
    // A missing, zero or max reference price falls back to 1, so the number passes unchanged into
    // the rounding below.
    if (LogUtils.isNullOrZeroOrMax(price)) {
      price = 1.;
    }

    double result;
    Double base;
    if (!isAmountMode) {
      boolean isFractional = isFractionalQtyAllowed();
      result = qty / price; // convert to quantity
      result = isFractional ? result : Math.floor(result); //truncate the fractions
      base = increment;
    } else {
      OrderRulesResponse rules = getOrderRules();
      result = qty * price; // convert to amount
      // The rules' cash increment is the rounding base for amounts; without rules or a cash
      // increment, no base rounding is done.
      Integer lowerLimit = rules != null ? rules.getCashIncrement() : null;
      base = lowerLimit != null ? (double) lowerLimit.intValue() : null;
    }

    // Base rounding only applies above the base: 20 against an increment of 100 keeps its value of
    // 20.
    if (base != null && result > base) {
      // calculate nearest value multiple of base value
      result = Math.round(result / base) * base;
      // if resulted amount is less than lower limit adjust it to lower limit.
      result = Math.max(result, base);
    }

    // The stored value is a whole number, e.g. 2.6 becomes 3, unless fractional quantities are
    // allowed in quantity mode.
    double value = (!isAmountMode && isFractionalQtyAllowed()) ? result : (double) Math.round(result);
    setValue(new OrderParamValueHolder(value));
    // The input type is refreshed because the new value may now carry a fraction, which calls for
    // a decimal keyboard.
    updateInputType();
  }

  /**
   * Returns a new QuantityStepper made by the copy constructor from the freshly synced one; it
   * keeps the same state object.
   */
  public PriceLadder getStepper() {
    syncStepper();
    return stepper.copy();
  }

  public boolean isQuantityEditable() {
    OrderEditorState state = getDataHolder();
    // Crypto quantities are never editable here. Otherwise the field is editable when it is not
    // read-only, or when cash-quantity mode is allowed.
    return !SecType.isCrypto(state.getAccountData()) && (!state.isReadOnly() || isSizeEditable());
  }

  private boolean isBelowIncrement() {
    // Read-only mode always enables fractional stepping. Otherwise it is enabled when the rules'
    // minimum is null or unset, or smaller than the increment, for example a minimum of 1 against
    // an increment of 100.
    if (getDataHolder().isReadOnly()) {
      return true;
    }
    Integer sz = getOrderRules().minimumValue();
    double inc = increment != null ? increment : 0;
    return LogUtils.isNullOrUnset(sz) || sz < inc;
  }

  public int getDisplayPrecision() {
    if (getDataHolder().isLoading()) {
      // Decimals come from the rules only once the state has loaded; while loading, 0. Missing
      // rule decimals also give 0.
      return 0;
    }
    return LogUtils.intOrDefault(getOrderRules().quantityDecimals(), 0);
  }

  public final CharSequence buildQtyCurrencyText() {
    String ccy = getOrderRules().getCurrency();
    if (StringUtils.hasText(ccy)) {
      String qtyCcy = ResourceStrings.getFormattedString(
          R.string.QTY_CURRENCY,
          ccy);

      CharSequence cs = qtyCcy;
      // When the section highlights its label, only the currency code is tinted with the accent
      // color; the span starts at the first place the code appears in the formatted text.
      if (((QuantityOrderEditor) getSection()).isLabelHighlighted()) {
        int start = qtyCcy.indexOf(ccy);
        SpannableString content = new SpannableString(qtyCcy);
        content.setSpan(
            new ForegroundColorSpan(BaseUIUtil.getAccentColor(getActivity())),
            start,
            start + ccy.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cs = content;
      }
      return cs;
    }
    // Without a currency in the rules, the plain quantity label is used and no highlighting
    // applies.
    return ResourceStrings.getString(R.string.QTY_);
  }

  public BaseOrderEntryDataHolder.ControlType getControlType() {
    return BaseOrderEntryDataHolder.ControlType.QUANTITY;
  }

  /**
   * Chooses a formatter in this order: empty text for null, crypto formatting for crypto
   * contracts, rule-based formatting, then a generic format.
   */
  public String formatQuantity(Double value, boolean hasFocus) {
    try {
      if (value == null) {
        return "";
      }
      OrderEditorState state = getDataHolder();
      if (SecType.isCrypto(state.getAccountData())) {
        return OrderRulesResponse.formatCryptoQuantity(
            value,
            hasFocus,
            state.getAccountData(),
            state.side(),
            OrderRulesResponse.QuantityDisplayMode.QUANTITY,
            state.record().displaySymbol(),
            "");
      }
      OrderRulesResponse rules = getOrderRules();
      // Rule-based formatting needs rules and a stored field value that passes hasValidRange; the
      // check is made on the stored value, not on the argument.
      if (rules != null && hasValidRange()) {
        return OrderRulesResponse.formatQuantity(value, hasFocus, currency, state.getAccountData(),
            rules.getCurrency(), state.isReadOnly(), state.side(), true, rules.quantityDecimals());
      }
      return OrderUtils.formatQuantityValue(value);
    } catch (UnknownFormatConversionException ex) {
      return value.toString();
    }
  }

  public final CharSequence getQuantityLabel(boolean isAmountMode) {
    SecType type = getDataHolder().getAccountData();
    // Crypto, option and bag contracts always get the plain quantity label, whatever the mode.
    if (SecType.isCrypto(type) || SecType.isOptions(type) || SecType.isBag(type)) {
      return ResourceStrings.getString(R.string.QUANTITY);
    }
    return isAmountMode ? buildQtyCurrencyText() : getDefaultLabel();
  }

  @Override
  public OrderParamValueHolder parseValue(String value) {
    // Input is trimmed, cleaned and normalized before parsing. Any parse failure leaves the result
    // at 0, which isValidQuantity then rejects.
    Double parsed = ZERO;
    try {
      String style = BaseUIUtil.cleanNumberInput(StringUtils.nullToEmpty(value).trim());
      Number num = quantityFormat.parse(
          util.StringUtils.normalizeNumber(style));
      parsed = num.doubleValue();
    } catch (NumberFormatException | ParseException ignored) {
    }
    return new OrderParamValueHolder(parsed);
  }

  public final CharSequence getDefaultLabel() {
    CharSequence label = ResourceStrings.getString(R.string.QUANTITY);
    // When the section highlights its label, the whole label is tinted.
    if (((QuantityOrderEditor) getSection()).isLabelHighlighted()) {
      SpannableString content = new SpannableString(label);
      content.setSpan(
          new ForegroundColorSpan(BaseUIUtil.getAccentColor(getActivity())),
          0,
          content.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      label = content;
    }
    return label;
  }

  @Override
  public boolean isValidValue(Object value) {
    return isValidQuantity((OrderParamValueHolder) value);
  }

  public String formatHolder(OrderParamValueHolder value) {
    // A null holder or a null number is formatted as 0.
    double qty = value != null ? LogUtils.valueOrDefault((Double) value.getValue(), 0.) : 0.;
    return OrderRulesResponse.formatSize(qty,
        getDataHolder().getAccountData(),
        getDataHolder().side(),
        getOrderRules().quantityDecimals());
  }

  public boolean isSizeEditable() {
    OrderEditorState state = getDataHolder();
    ContractInfo rec = state.getRecordOrSnapshot();
    SecType secType = rec != null ? SecType.fromCode(rec.secTypeCode()) : null;
    // The security type is null when the state has neither a record nor a snapshot.
    return OrderUtils.isCashQuantityModeAllowed(
        state.getOrderTypeState(),
        getOrderRules(),
        state.getAccountModel(),
        secType);
  }

  /**
   * Returns false when there is no holder. Otherwise the base check must pass and, with rules
   * present, the value must be allowed for the order type, lie inside the rule range and stay
   * within the account limit.
   */
  public final boolean hasValidRange() {
    OrderParamValueHolder holder = (OrderParamValueHolder) getValue();
    if (holder == null) {
      return false;
    }
    Double v = (Double) holder.getValue();
    boolean result = super.isValidValue(holder);
    OrderRulesResponse rules = getOrderRules();
    if (result && rules != null) {
      OrderEditorState state = getDataHolder();
      OrderTypeWithFlags orderType = state.getOrderTypeState();
      Account account = state.getAccountModel();
      result = !rules.isInvalidForOrderType(orderType, v)
          && !rules.isOutOfRange(v.doubleValue())
          && !rules.exceedsAccountLimit(account, v, state.getAccountData());
    }
    return result;
  }

  public boolean isValidQuantity(OrderParamValueHolder holder) {
    Double v = holder != null ? (Double) holder.getValue() : null;
    // Null, zero and Double.MAX_VALUE are all rejected.
    return !LogUtils.isNullOrZeroOrMax(v);
  }

  private boolean isFractionalQtyAllowed() {
    OrderEditorState state = getDataHolder();
    return OrderUtils.canSubmitFractional(
        getOrderRules(),
        state.getAccountModel(),
        state.getOrderTypeState(),
        state.getAccountData());
  }

  public String getHelperText() {
    return helperText;
  }

  public void setHelperText(String text) {
    this.helperText = text;
  }

  @Override
  public void onRulesUpdated(OrderRulesResponse rules) {
    super.onRulesUpdated(rules);
    // The display currency is kept for formatQuantity; the increment and input type are then
    // recomputed.
    currency = rules.getDisplayCurrency();
    updateIncrement();
    updateInputType();
  }

  public String getWarningText() {
    return warningText;
  }

  @Override
  public void onDataChanged() {
    super.onDataChanged();
    // The label is refreshed with the state's read-only flag used as the amount mode.
    updateDisplayText(getDataHolder().isReadOnly());
  }

  public void setWarningText(String text) {
    this.warningText = text;
  }

  public void setValueAndDisplay(OrderParamValueHolder newValue) {
    // This calls the parent's setValueFromObject directly, because the override in this class
    // calls back into this method. The section text is written only when a section exists.
    super.setValueFromObject(newValue);
    QuotePageList layout = getSection();
    if (layout != null) {
      layout.setText(formatQuantity((Double) newValue.getValue(), layout.getInputView().hasFocus()));
    }
  }

  public void updateInputType() {
    TextView et = (EditText) getSection().getInputView();
    OrderEditorState state = getDataHolder();
    SecType st = state.record() != null ? SecType.fromCode(state.record().secTypeCode()) : SecType.UNKNOWN;
    Double v = getValue() != null ? (Double) ((OrderParamValueHolder) getValue()).getValue() : null;
    // Decimal input is allowed when the side and security type call for it, when only fractional
    // quantities apply, or when the current value already has a fraction; otherwise only whole
    // numbers can be entered.
    if (OrderUtils.isFractionalOrSpecialChar(state.side(), st) ||
        this.isFractionalOnly() ||
        PriceLadder.isFractional(v)) {
      et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else {
      et.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }

  public void updateDisplayText(boolean isAmountMode) {
    SecType secType = getDataHolder().getAccountData();
    // Funds ignore the mode: buy orders get the currency label and sell orders the plain quantity
    // label.
    CharSequence label = SecType.isFund(secType)
        ? (OrderSide.of(getDataHolder().side()).isBuy() ? buildQtyCurrencyText() : getDefaultLabel())
        : getQuantityLabel(isAmountMode);
    ((QuantityOrderEditor) getSection()).setTitle(label);
  }

  public final void updateIncrement() {
    OrderRulesResponse rules = getOrderRules();
    boolean isAmountMode = getDataHolder().isReadOnly();
    // amount (readonly): $; quantity: (!readonly)
    Integer defaultIncrement = SecType.isCrypto(getDataHolder().getAccountData())
        ? rules.getCashIncrement()
        : Integer.valueOf(500);
    // Amount mode uses the cash increment for crypto and 500 otherwise, and quantity mode uses the
    // rules' size increment. A null or unset result becomes 100, so quantity mode without a size
    // increment gives 100.0.
    Integer incr = !isAmountMode
        ? (rules.getSizeIncrement() != null ? Integer.valueOf(rules.getSizeIncrement().intValue()) : null)
        : defaultIncrement;
    incr = LogUtils.isNullOrUnset(incr) ? 100 : incr;
    LogUtils.logInfo(String.format("ImpactOrderParamQty.setupIncrement: %s-> increment=%s",
        isAmountMode ? "Dollar QTY " : "Shares QTY", incr));
    this.increment = incr.doubleValue();
  }

  public final void updateStepperVisibility() {
    // The stepper is shown only when the field can be edited and the stored value passes
    // hasValidRange.
    setStepperVisible(
        (!getDataHolder().isReadOnly() || isSizeEditable()) && hasValidRange());
  }

  public boolean isFractionalOnly() {
    // True only when fractional submission is allowed and the contract is either crypto or the
    // state is not read-only.
    return isFractionalQtyAllowed()
        && (SecType.isCrypto(getDataHolder().getAccountData()) || !getDataHolder().isReadOnly());
  }

  @Override
  public void setValueFromObject(Object newValue) {
    setValueAndDisplay(((OrderParamValueHolder) newValue));
  }

  /**
   * `getValue()` must be non-null here. The tick size is always the increment; the minimum is
   * 1000 in non-crypto amount mode.
   */
  public final void syncStepper() {
    boolean isCrypto = SecType.isCrypto(getDataHolder().getAccountData());
    double incr = isCrypto ? increment : getDataHolder().isReadOnly()
        ? 1000.0
        : increment;
    // Fractional stepping follows isBelowIncrement, decimals follow getDisplayPrecision, and the
    // rules' minimum value becomes the reference value.
    stepper.setAnchorPrice((Double) ((OrderParamValueHolder) getValue()).getValue())
        .setTickSize(increment)
        .setMinPrice(incr)
        .setFractionalEnabled(isBelowIncrement())
        .setDecimals(getDisplayPrecision())
        .setReferenceValue(getOrderRules().minimumValue());
  }

  @Override
  public void onUpdate() {
    super.onUpdate();
    // Stepper visibility is recomputed on each update, after the base update runs.
    updateStepperVisibility();
  }

  /**
   * Builds the validation message from the stored value and its display text. Returns null when
   * there are no rules or no value.
   */
  public String getQuantityDescription() {
    OrderRulesResponse rules = getOrderRules();
    OrderParamValueHolder holder = (OrderParamValueHolder) getValue();
    if (rules != null && holder != null) {
      QuotePageList view = getSection();
      boolean hasFocus = view != null && view.getInputView().hasFocus();
      Double v = (Double) holder.getValue();
      return OrderUtils.getValidationMessage(v, formatQuantity(v, hasFocus),
          getDataHolder().getAccountModel(), getDataHolder().getOrderTypeState(), rules,
          getDataHolder().isReadOnly(), null, getDataHolder().getAccountData());
    }
    return null;
  }

  /**
   * A stepper that holds the editor state, so that its coarse ranges can depend on the read-only
   * flag and the contract type.
   */
  public static class QuantityStepper extends PriceLadder {
    public final OrderEditorState context;

    public QuantityStepper(Double anchor, double tickSize, OrderEditorState context) {
      super(anchor, tickSize);
      this.context = context;
    }

    public QuantityStepper(QuantityStepper other) {
      super(other);
      this.context = other.context;
    }

    @Override
    public PriceLadder copy() {
      return new QuantityStepper(this);
    }

    // In amount mode for non-crypto contracts, a fixed set of step ranges is used.
    @Override
    public List buildCoarseRanges(double tickSize) {
      if (context.isReadOnly() && !(SecType.isCrypto(context.getAccountData()))) {
        List result = new ArrayList();

        // Five fixed entries, each a Range paired with a Double, in ascending order of range
        // start.
        result.add(new Pair(new Range(1.0, 2.0), 9.0));
        result.add(new Pair(new Range(10.0, 11.0), 10.0));
        result.add(new Pair(new Range(20.0, 21.0), 30.0));
        result.add(new Pair(new Range(50.0, 51.0), 50.0));
        result.add(new Pair(new Range(100.0, 901.0), 100.0));
        return result;
      }
      return super.buildCoarseRanges(tickSize);
    }
  }
}
