/*
 * Keeps the state of one order ticket: its rows, held as the list's own elements and treated as
 * OrderEntryPresenter, plus the order being edited, its side, the rules response, a stage number
 * and sending and busy flags. The constructor looks up the scroll, algo and conditions views and
 * builds the optional controllers. updateRules later stores the rules and pushes them into every
 * row, and the read-only, validation and description checks then read the stored order and rules.
 * Deferred work such as refreshAll goes through the scroll view's handler, or runs at once when
 * there is none. Subclasses supply colours, drawables, JSON and parcel forms, validation and the
 * current order type and time in force.
 */
package cylerel.shared.activity.orders;

import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;

import control.ContractInfo;
import control.ControlFlags;
import control.OrderSide;
import control.PriceRules;

import cylerel.shared.ui.component.TwsSlider;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.Refreshable;

import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

import account.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.CodeNamePair;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSpec;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;
import orders.TimeInForce;

import org.json.JSONObject;

import utils.LogUtils;

import app.contract.SecType;

/**
 * Every element must be an OrderEntryPresenter: the row loops below cast each element to it, so
 * adding anything else would throw ClassCastException there.
 */
public abstract class BaseOrderEntryDataHolder extends ArrayList  implements Refreshable {

    public final NestedScrollView scrollView;

    /**
     * Set by setOrderSide and updateRules; until then it holds the char default, which styleSlider
     * treats as a sell side.
     */
    public char orderSide;
    /**
     * Starts at 1; lockEditing moves it to 2 and startSending to 3, while setStage may store any
     * value.
     */
    public int stage = 1;
    public PriceRules ruleSet;
    public OrderView order;
    public OrderRulesResponse rulesResponse;
    /**
     * Becomes true only in updateRules, after every row has received the rules; until then
     * isReadOnly2 reports read-only.
     */
    public boolean responseLoaded;
    /**
     * Turned on by startSending and checked by isReadOnly2, independently of busy.
     */
    public boolean sending;
    public boolean visible;
    /**
     * Static, so one delay value applies to every ticket's checkVisibility; zero posts the refresh
     * with no delay.
     */
    public static long checkVisibilityDelayMs = 0;

    /**
     * Toggled through setSubmitting and read by isReadOnly; an AtomicBoolean keeps each read and
     * write consistent across threads.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final SecType permissions;
    public final View algoView;
    public final OneCancelsAnotherController algoController;
    public final View conditionsView;
    public final OrderConditionsController conditionsController;

    /**
     * Null until setControlType runs; reset2 puts it back to NOT_MODIFIED.
     */
    public ControlType controlType;

    public OrderTypeDropDownMode dropDownMode = OrderTypeDropDownMode.BasicMode;

    public enum ControlType {
        AMOUNT,
        QUANTITY,
        ESTIMATED,
        NOT_MODIFIED
    }


    public BaseOrderEntryDataHolder(OrderEntryCallbacks base) {
        // Also serves as the handler source for post and postDelayed and as the view that
        // setVisible shows or hides.
        scrollView = (NestedScrollView)base.findViewById(ViewIds.order_entry_scroll);

        final ContractInfo recordOrSnapshot = base.getRecordOrSnapshot();
        // Stays null when the callbacks have no record or snapshot, and SecType.fromCode then
        // receives null.
        String secType = null;
        if(recordOrSnapshot != null) {
            secType = recordOrSnapshot.secType();
        }
        permissions = SecType.fromCode(secType);

        algoView = base.findViewById(ViewIds.algo_container);
        // Built only when the one-cancels-another flag is on and the layout contains the algo
        // container; otherwise null, so getAlgoController callers must check for null.
        algoController = ControlFlags.ONE_CANCELS_ANOTHER.isEnabled(true) ? (algoView != null? new OneCancelsAnotherController(algoView, base, this) : null) : null;

        conditionsView = base.findViewById(ViewIds.conditions_container);
        // Same rule for conditions: a controller only with the flag on and the container present,
        // else null; destroy checks for that null.
        conditionsController = ControlFlags.ORDER_CONDITIONS.isEnabled(true) ? (conditionsView != null? new OrderConditionsController(conditionsView, base, this, OrderConditionsController.DisplayMode.ORDER_ENTRY) : null) : null;
    }

    public abstract OrderEntryFragment getRecordSource();

    /**
     * In case the object parameter is already an instance of {@link OrderTypeToken} just returns it.
     * Otherwise looks up the {@link OrderTypeToken} by the object's string code.
     */
    public static OrderTypeToken toOrderTypeToken(Object object) {
        // Tokens pass through unchanged and flagged types yield their token; anything else is
        // turned into text by StringUtils.valueOf and looked up with OrderTypeToken.findByCode.
        if (object instanceof OrderTypeToken) {
            return (OrderTypeToken) object;
        } else if (object instanceof OrderTypeWithFlags) {
            return  ((OrderTypeWithFlags) object).getOrderTypeToken();
        }

        return OrderTypeToken.findByCode(StringUtils.valueOf(object));
    }

    /**
     * Rows are told apart by their numeric code, not by their label: codes 8, 14, 15 and 21 all
     * show the time in force label, and rows 0 and 17 have empty labels. All labels are read from
     * resource strings once, when the class initializes.
     */
    public static final CodeNamePair ROW_0 = new CodeNamePair(0, "");
    public static final CodeNamePair ROW_1, ROW_2, ROW_3;
    public static final CodeNamePair ROW_18, ROW_6, ROW_7, ROW_4, ROW_5;
    public static final CodeNamePair ROW_19;
    public static final CodeNamePair ROW_8 = new CodeNamePair(8, ResourceStrings.getString(StringIds.time_in_force));
    public static final CodeNamePair ROW_21 = new CodeNamePair(21, ResourceStrings.getString(StringIds.time_in_force));
    public static final CodeNamePair ROW_20 = new CodeNamePair(20, ResourceStrings.getString(StringIds.row_label_20));
    public static final CodeNamePair ROW_9 = new CodeNamePair(9, ResourceStrings.getString(StringIds.row_label_9));
    public static final CodeNamePair ROW_10 = new CodeNamePair(10, ResourceStrings.getString(StringIds.row_label_10));
    public static final CodeNamePair ROW_11 = new CodeNamePair(11, ResourceStrings.getString(StringIds.row_label_11));
    public static final CodeNamePair ROW_12 = new CodeNamePair(12, ResourceStrings.getString(StringIds.row_label_12));
    public static final CodeNamePair ROW_13 = new CodeNamePair(13, ResourceStrings.getString(StringIds.row_label_13));
    public static final CodeNamePair ROW_14  = new CodeNamePair(14, ResourceStrings.getString(StringIds.time_in_force));
    /** The order type row (code after the numbered rows). */
    public static final CodeNamePair ORDER_TYPE_PARAM = new CodeNamePair(22, ResourceStrings.getString(StringIds.order_type));
    public static final CodeNamePair ROW_15 = new CodeNamePair(15, ResourceStrings.getString(StringIds.time_in_force));
    public static final CodeNamePair ROW_16 = new CodeNamePair(16, ResourceStrings.getString(StringIds.row_label_16));
    public static final CodeNamePair ROW_17 = new CodeNamePair(17, "");

    static {
        // The blank finals declared above get their only assignment here, still during class
        // initialization, so they are set before any instance exists.
        ROW_1 = new CodeNamePair(1, ResourceStrings.getString(StringIds.row_label_1));
        ROW_2 = new CodeNamePair(2, ResourceStrings.getString(StringIds.row_label_2) );
        ROW_3 = new CodeNamePair(3, ResourceStrings.getString(StringIds.row_label_3));
        ROW_4 = new CodeNamePair(4, ResourceStrings.getString(StringIds.row_label_4));
        ROW_5 = new CodeNamePair(5, ResourceStrings.getString(StringIds.row_label_5));
        ROW_18 = new CodeNamePair(18, ResourceStrings.getString(StringIds.row_label_18));
        ROW_19 = new CodeNamePair(19, ResourceStrings.getString(StringIds.row_label_19));
        ROW_6 = new CodeNamePair(6, ResourceStrings.getString(StringIds.row_label_6));
        ROW_7 = new CodeNamePair(7, ResourceStrings.getString(StringIds.row_label_7));
    }

    public static List appendDefaultRows(List items) {
        // Empty input comes back as the same list object; only non-empty input is copied and
        // extended.
        if (!LogUtils.isEmpty(items)) {
            // Add default rows:
            List result = new ArrayList(items);
            // Clone list to extend without modify source
            for (int i = 0, len = TimeInForce.BASIC.length; i < len; i++) {
                final TimeInForce el = TimeInForce.BASIC[i];
                // Each default spec gets its position in TimeInForce.BASIC as second argument:
                // three items plus a two-entry BASIC give five items, the added ones carrying 0
                // and 1.
                result.add(new OrderSpec(el.getCode(), i));
            }
            return result;
        } else {
            return items;
        }
    }

    /**
     * Keeps the flag for isVisible and shows or hides the scroll view through BaseUIUtil in the
     * same call.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        BaseUIUtil.setVisibility(getScrollView(), visible);
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Refreshes all rows, after the configured delay if one is set.
     */
    public void checkVisibility() {
        if (checkVisibilityDelayMs != 0) {
            LogUtils.logDebug("OrderEntryDataHolder.checkVisibility() is posted with " + checkVisibilityDelayMs + "ms delay.");
        }
        // Even a zero delay queues refreshAll behind messages already pending on the scroll view's
        // handler, so with a handler the rows are not refreshed during this call.
        postDelayed(() -> refreshAll(), checkVisibilityDelayMs);
    }

    public void onVisibilityChanged(boolean visible) {

    }

    public void onStateChanged(boolean state) {

    }

    abstract public int getBuyDrawableRes();

    abstract public int getSellDrawableRes();

    abstract public JSONObject toJson2(OrderRulesType otype, boolean badRulesResponse);

    abstract public boolean validate(boolean manual, boolean withAlgo, boolean withConditions);

    abstract public OrderDataParcelable toParcelable(OrderDataParcelable.ParcelableContext context);

    abstract public int getBuyTrackColor();
    abstract public int getSellTrackColor();
    abstract public int getBuyThumbColor();
    abstract public int getSellThumbColor();
    abstract public TimeInForce getTifOption();
    abstract public OrderTypeWithFlags getOrderTypeState();
    public abstract Account getAccountModel();

    public abstract void refresh();
    public abstract boolean isEditable2();
    abstract public void setErrorText(String text);
    abstract public void setTitle(String title);

    public boolean isTradingAllowed() {
        // Any one of four conditions suffices, checked in this order: unrestricted trading, crypto
        // permission, a linked id on the record, then the rules response; later checks are skipped
        // once one holds.
        return ControlFlags.isTradingUnrestricted() ||
                isCryptoAllowed() || hasLinkedId() ||
                OrderRulesResponse.allowsTrading(getRulesResponse());
    }

    public boolean hasOrderAvailable() {
        return getOrder() != null && getOrder().isFractional();
    }

    public boolean isOrderPlaced() {
        return getOrder() != null && getOrder().isAvailable();
    }

    public boolean isNewOrder() {
        // True only for an order that is both available and not yet sent; a null order fails both
        // parts.
        return isOrderPlaced() && isUnsubmitted();
    }

    /**
     * Looks at the stored response itself, unlike isResponseLoaded, which only tells whether
     * updateRules has run.
     */
    public boolean isResponseReady() { return getRulesResponse() != null && getRulesResponse().isComplete();}

    public boolean isAlgoEnabled() {
        return getRecordSource().isAlgoEnabled();
    }

    public boolean isOvernightSupported() {
        return false;
    }

    /**
     * Builds the error text from getSelectedItems, the active rows whose value fails validation:
     * none gives an empty builder, one gives that row's description, several give the header line
     * followed by each row's text.
     */
    public StringBuilder buildDescription() {
        final StringBuilder sb = new StringBuilder();
        final List items = getSelectedItems();
        if (!items.isEmpty()) {
            if (items.size() == 1) {
                final OrderEntryPresenter presenter = (OrderEntryPresenter) items.get(0);
                final OrderEntryFieldSection.FieldTextHolder editable = presenter.getTextHolder();
                if (editable != null) {
                    String description = presenter.getDescription();
                    // A row without its own description falls back to the invalid-field format
                    // filled with its text, passed through formatText.
                    if (StringUtils.isEmpty(description)) {
                        description = ResourceStrings.formatString(StringIds.invalid_field_format, formatText(presenter, editable.getText()));
                    }
                    sb.append(description);
                }
            } else if (items.size() > 1) {
                // Rows without a text holder are left out of the multi-row list; the remaining
                // texts are joined through appendSeparator with a newline.
                sb.append(MULTIPLE_ORDERS_HEADER);
                sb.append("\n");
                final StringBuilder temp = new StringBuilder();
                for (OrderEntryPresenter obj : (List<OrderEntryPresenter>) items) {
                    final OrderEntryFieldSection.FieldTextHolder holder = obj.getTextHolder();
                    if (holder != null) {
                        BaseUIUtil.appendSeparator(temp, "\n");
                        temp.append(formatText(obj, holder.getText()));
                    }
                }
                sb.append(temp);
            }
        }
        return sb;
    }

    public CharSequence formatText(OrderEntryPresenter obj, CharSequence value) {
        return value;
    }


    public static final String MULTIPLE_ORDERS_HEADER = ResourceStrings.getString(StringIds.multiple_orders_header);
    public static final String ORDER_PREFIX = ResourceStrings.getString(StringIds.order_label);

    public void validateOrderType(OrderTypeWithFlags orderType, OrderSpec orderSpec) throws InvalidDataException {
        // Gathers every problem before throwing, so one InvalidDataException can name both: a
        // default order type adds the order type entry, a missing spec adds the time in force
        // entry after appendSeparator's comma. With a set type and a non-null spec nothing is
        // thrown.
        StringBuilder sb = new StringBuilder();
        if (OrderTypeWithFlags.isDefault(orderType)) {
            sb.append(ORDER_PREFIX).append(" ").append(ResourceStrings.getString(StringIds.order_type));
        }

        if (orderSpec == null) {
            BaseUIUtil.appendSeparator(sb, ", ");
            sb.append(ORDER_PREFIX).append(" ").append(ResourceStrings.getString(StringIds.time_in_force));
        }
        if (sb.length() > 0) {
            throw new InvalidDataException(sb.toString());
        }
    }

    public final boolean hasLinkedId() {
        // False when the record source has no record or snapshot.
        return getRecordSource().getRecordOrSnapshot() != null
                && StringUtils.isNotEmpty(getRecordSource().getRecordOrSnapshot().linkedId());
    }

    public boolean isCryptoAllowed() {
        // Crypto-only mode allows crypto regardless of this ticket's security type permissions.
        if (SecType.isCryptoOnly()) {
            return true;
        }
        return SecType.isCrypto(permissions);
    }

    public boolean isBracketOrder() {
        return order != null && order.isDisplayOnly();
    }

    public ControlType getControlType() {
        return controlType;
    }

    public char side() {
        return orderSide;
    }

    public void clearSelections() {
        for (OrderEntryPresenter obj : (Iterable<OrderEntryPresenter>) this) {
            obj.setSelected(false);
            obj.updateView();
        }
    }

    public void resetRows() {
        for (OrderEntryPresenter obj : (Iterable<OrderEntryPresenter>) this) {
            obj.reset();
        }
    }

    public void loadOrder(OrderView order) {
        loadOrderWithOptions(order, false, null);
    }

    /** Loads the order values the ticket saved (e.g. before it was re-created). */
    public void loadOrder(OrderDataParcelable saved) {
        loadOrder(new SavedOrderView(saved));
    }
    public void setOrderSide(char side) {
        this.orderSide = side;
    }
    public void setOrderDefault(OrderView order) {
        setOrderWithDetails(order, this, false, null);
    }
    /**
     * Store point for loadOrder, loadOrderWithOptions and setOrderDefault; those pass this
     * ticket's row list as orderTypes, and at this level only the order field is set.
     */
    public void setOrderWithDetails(OrderView order, List orderTypes, boolean loadedFromLayout, OrderRulesType orderRulesType) {
        this.order = order;
    }

    public void loadOrderWithOptions(OrderView order, boolean loadedFromLayout, OrderRulesType orderRulesType) {
        setOrderWithDetails(order, this, loadedFromLayout, orderRulesType);
    }
    /**
     * Side and rules are stored before the rows apply them, and responseLoaded turns true only
     * after every row has; the response must be non-null, since getPriceRules is called on it
     * last.
     */
    public void updateRules(OrderRulesResponse rulesResponse, char side) {
        this.orderSide = side;
        this.rulesResponse = rulesResponse;
        for( OrderEntryPresenter presenter : (Iterable<OrderEntryPresenter>) this) {
            presenter.applyRules(rulesResponse);
        }
        responseLoaded = true;
        ruleSet = rulesResponse.getPriceRules();
    }

    public boolean isValid() { return validate(false, false, false); }

    public boolean isReadOnly2() {
        // Read-only when any one holds: not editable, sending, rules not yet loaded, no order, or
        // an order that is not available.
        return !isEditable2() || isSending() || !isResponseLoaded() || getOrder() == null || !getOrder().isAvailable();
    }

    public boolean isUnsubmitted() {
        return getOrder() != null && !getOrder().isSent();
    }

    public boolean isSubmitted() {
        final String orderId = getOrderId();
        // Any non-empty id counts as submitted except the literal text Inactive; a null order or
        // null id makes getOrderId return null and so gives false.
        return StringUtils.isNotEmpty(orderId) && !StringUtils.areEqual("Inactive", orderId);
    }

    public boolean isReadOnly() {
        // Reflects only busy, set through setSubmitting; isReadOnly2 covers sending and the other
        // conditions.
        return busy.get();
    }

    public final void refreshAll() {
        for (OrderEntryPresenter obj : (Iterable<OrderEntryPresenter>) this) {
            obj.refresh();
        }
        // Asks the scroll view to redraw after every row has refreshed.
        scrollView.invalidate();
    }

    public boolean hasPendingChanges() {
        return getOrder() != null && getOrder().isMarketOrder();
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    public OrderView getOrder() {
        return order;
    }

    public OrderPresets getRulesInfo() {
        return rulesResponse != null? rulesResponse.getPresets() : null;
    }
    public OrderRulesResponse getRulesResponse() {
        return rulesResponse;
    }
    public boolean isResponseLoaded() {
        return responseLoaded;
    }


    public void setStage(int stageValue) {
        this.stage = stageValue;
    }

    public int getStage() {
        return  stage;
    }
    /** The ticket's view is gone: the conditions stop their market data and the fields (holding views) are dropped. */
    public void destroy() {
        if (conditionsController != null) {
            conditionsController.clearSubscriptions();
        }
        clear();
    }

    public void reset2() {
        // Deselects and redraws every row before marking the control type as not modified.
        clearSelections();
        setControlType(ControlType.NOT_MODIFIED);
    }
    public void setSubmitting(boolean submitting) {
        this.busy.set(submitting);
    }

    public SecType getAccountData() {
        return permissions;
    }

    public OneCancelsAnotherController getAlgoController() {
        return algoController;
    }


    public OrderConditionsController getConditionsController() {
        return conditionsController;
    }

    public boolean isSending() {
        return sending;
    }

    public String getOrderId() {
        final OrderView order = getOrder();
        if (order == null) {
            return null;
        }
        final Object orderId = order.getId();
        // The id becomes text via toString, so a numeric id of 42 yields "42".
        return orderId != null ? orderId.toString() : null;
    }

    public OrderTypeDropDownMode getDropDownMode() {
        return dropDownMode;
    }

    public boolean isAdvanced() {
        return OrderSide.fromCode(side()).isAdvanced();
    }

    public void setDropDownMode(OrderTypeDropDownMode mode) {
        dropDownMode = mode;
    }

    public boolean allowOvernightTradingSwitch() {
        return getRecordSource().allowOvernightTradingSwitch();
    }


    public void post(final Runnable run) {
        postDelayed(run, 0);
    }
    /*
     * Runs the runnable right away when the scroll view has no handler yet.
     */
    public void postDelayed(final Runnable run, long delay) {
        // getHandler returns null while the view is not attached to a window; in that case the
        // delay is ignored.
        Handler handler = scrollView.getHandler();
        if (handler != null) {
            handler.postDelayed(run, delay);
        } else {
            run.run();
        }
    }

    public NestedScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Marks the ticket and every row as sending and refreshes each row's state before reloading
     * the current order through loadOrder, then moves to stage 3.
     */
    public void startSending() {
        sending = true;
        for(OrderEntryPresenter obj : (Iterable<OrderEntryPresenter>) this) {
            obj.setSending(true);
            obj.updateState();
        }
        loadOrder(getOrder());
        setStage(3);
    }

    /**
     * Only the rows become read-only and the stage becomes 2; sending and busy stay as they were.
     */
    public void lockEditing() {
        for(OrderEntryPresenter obj : (Iterable<OrderEntryPresenter>) this) {
            obj.setReadOnly(true);
        }
        stage = 2;
    }

    public PriceRules getRuleSet() {
        return ruleSet;
    }

    /**
     * Collects the active rows whose current value fails their own isValid check; inactive rows
     * are skipped even when invalid, and buildDescription turns this list into its error text.
     */
    public final List getSelectedItems() {
        final List result = new ArrayList();
        for (OrderEntryPresenter obj : (List<OrderEntryPresenter>)(List) this) {
            if (!obj.isActive()) {
                continue;
            }
            if (!obj.isValid(obj.getValue())) {
                result.add(obj);
            }
        }

        return result;
    }

    public void onRowChanged(Object code, boolean allValid) {
    }

    public OrderTypeToken getOrderTypeToken() {
        // Null while there is no order or the order is unsubmitted.
        return (isUnsubmitted() || getOrder() == null)? null : toOrderTypeToken(getOrder().getOrderType());
    }

    public OrderTypeToken getOrderTypeOrDefault() {
        OrderTypeWithFlags typeFlags = getOrderTypeState();
        // Falls back to OrderTypeToken.EMPTY when the subclass reports no order type state, so a
        // missing state gives EMPTY rather than null.
        return typeFlags!= null ? typeFlags.getOrderTypeToken() : OrderTypeToken.EMPTY;
    }

    public void styleSlider(TwsSlider slider) {
        // Only side 'B' picks the buy drawable and colours; any other char, including the default
        // before a side is set, picks the sell ones.
        boolean isBuy = 'B' == orderSide;
        int drawableId = isBuy? getBuyDrawableRes() : getSellDrawableRes();
        slider.setDrawable(AppCompatResources.getDrawable(slider.getContext(), drawableId));

        slider.setTrackDrawable(new ColorDrawable(isBuy? getBuyTrackColor() : getSellTrackColor()));

        slider.setThumbColor(isBuy? getBuyThumbColor() : getSellThumbColor());
    }

    /**
     * Modes for the order type drop-down: ibAlgo is true for both algo modes, isAlgoMarket only
     * for the market one.
     */
    public enum OrderTypeDropDownMode {
        BasicMode,
        IbAlgoModeLimit,
        IbAlgoModeMarket

        ;

        public boolean basic() {
            return this == BasicMode;
        }

        public boolean ibAlgo() {
            return this == IbAlgoModeLimit || this == IbAlgoModeMarket;
        }

        public boolean isAlgoMarket() {
            return this == IbAlgoModeMarket;
        }
    }

    /** The order type the ticket holds now (EMPTY while none is chosen). */
    public OrderTypeToken getCurrentOrderType() {
        return getOrderTypeOrDefault();
    }

    /** The rules offer a single time in force, so it cannot be changed. */
    public boolean isTifFixed() {
        OrderRulesResponse rules = getRulesResponse();
        // An absent response counts as not fixed; exactly one listed value holder makes it fixed,
        // while zero or two or more do not.
        return rules != null && rules.getParamValueHolders().size() == 1;
    }

    /** The time in force is limited to some order types, and the order type is not one of them. */
    public boolean isTifRestricted(OrderTypeToken orderType, OrderSpec tif) {
        List types = tif != null ? tif.getOrderTypes() : null;
        // A null tif, or one with a missing or empty order type list, is not restricted; a list
        // holding only LIMIT restricts any other token, such as STOP.
        return types != null && !types.isEmpty() && !types.contains(orderType);
    }

    /** The rules list their times in force, and this one is not among them. */
    public boolean isTifUnsupported(OrderTypeToken orderType, OrderSpec tif) {
        OrderRulesResponse rules = getRulesResponse();
        List<OrderSpec> tifs = rules != null ? rules.getParamValueHolders() : null;
        // A null tif, a missing response or an empty list of times in force counts as supported;
        // only a non-empty list lacking this tif makes it unsupported.
        return tif != null && tifs != null && !tifs.isEmpty() && !tifs.contains(tif);
    }
}
