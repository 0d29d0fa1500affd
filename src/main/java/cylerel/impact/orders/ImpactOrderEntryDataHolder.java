/*
 * Connects the order-entry screen's editors (account, order type, time in force, market hours,
 * amount, quantity, limit and stop price, plus read-only status rows) to shared order-entry state,
 * and turns their values into rule requests, parcels and order details. Every interactive editor
 * reports changes through managedOrderCallback into onEditorValueChanged. That handler refreshes
 * visibility, the order type decoration, the price estimate and the host's buttons. For crypto,
 * amount and quantity are derived from each other through a reference price, and the editor the
 * user is not typing in is overwritten. A bottom-sheet editor dialog reads and writes the same
 * editors through the OrderEditorView built by createEditorListener.
 */
package cylerel.impact.orders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import account.Account;

import app.contract.SecType;

import app.orders.editors.BaseOrderEditor;
import app.orders.editors.ImpactOrderParamAccount;
import app.orders.editors.ImpactOrderParamAmount;
import app.orders.editors.ImpactOrderParamFilled;
import app.orders.editors.ImpactOrderParamLimitPrice;
import app.orders.editors.ImpactOrderParamMarketHours;
import app.orders.editors.ImpactOrderParamOrderType;
import app.orders.editors.ImpactOrderParamQty;
import app.orders.editors.ImpactOrderParamStatus;
import app.orders.editors.ImpactOrderParamStatusDetails;
import app.orders.editors.ImpactOrderParamStopPrice;
import app.orders.editors.ImpactOrderParamTimeInForce;
import app.orders.editors.ImpactPriceOrderParamBase;
import app.orders.editors.OrderParamView;

import app.secure.SecureLogger;

import control.Control;
import control.OrderSide;
import control.OrderSideValue;
import control.PriceRules;
import control.Record;

import dialogs.ClipboardUtils;

import cylerel.activity.base.BaseActivity;
import cylerel.app.R;
import cylerel.shared.account.AccountSelectionListener;
import cylerel.shared.account.ExpandableAllocationDisplayMode;
import cylerel.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import cylerel.shared.activity.orders.BaseOrderEntryDataHolder;
import cylerel.shared.activity.orders.CryptoDisplayRule;
import cylerel.shared.activity.orders.OrderDataParcelable;
import cylerel.shared.activity.orders.OrderEntryFragment;
import cylerel.shared.activity.orders.OrderEntryPresenter;
import cylerel.shared.activity.orders.OrderParamValueHolder;
import cylerel.shared.activity.orders.OrderSectionBuilder;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.activity.orders.PriceRefUtils;
import cylerel.shared.activity.orders.oe2.MarketHours;
import cylerel.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import cylerel.shared.activity.orders.oe2.Oe2EditorType;
import cylerel.shared.activity.orders.oe2.Oe2OrderType;
import cylerel.shared.app.TradeAccountManager;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.ui.component.TwsSlider;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.OrderDetails;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderSpec;
import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;
import orders.TimeInForce;

import org.json.JSONObject;

import strings.ResourceStrings;

import trading.orders.editor.OrderEditorArgs;
import trading.orders.editor.OrderEditorState;
import trading.orders.editor.OrderEditorView;

import util.StringUtils;

import utils.BackPressResult;
import utils.LogUtils;

/**
 * Holds the editor instances and implements OrderEditorState, so the editor sheet and the host
 * fragment query order type, rules, prices and mode through it instead of touching the editors
 * directly.
 */
public class ImpactOrderEntryDataHolder extends BaseOrderEntryDataHolder implements OrderEditorState {
    /**
     * Slider colors. The constructor gives both text-color fields the same selector color and both
     * accent fields the same theme accent, so the buy and sell getters return matching pairs.
     */
    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int accentColor;
    public final int accentColorAttr;

    /**
     * Placeholder text passed to OrderUtils.formatAmount for when no estimate can be formatted.
     */
    public static final String naText = ResourceStrings.getString(R.string.N_A);
    public final ImpactOrderEditCallbacks host;
    public final String orderOrigin;
    /**
     * Last estimate text shown to the user. It is written by updatePriceDisplay, which may store
     * null, and by updateDisplayedValue, which stores formatted text or an empty string. The
     * editor sheet reads it through getDisplayedAmount.
     */
    public volatile String displayedAmount;
    /**
     * Set only when setOrderWithDetails receives an OrderViewAdapter. Any other order, including
     * null, leaves the previous value in place, and getOrderView returns this field.
     */
    public OrderView.OrderViewAdapter orderRulesSource;
    public final SecureLogger logger = new SecureLogger("ImpactOrderEntryDataHolder");

    /**
     * The editors the bottom sheet can target. They are registered with add() in the constructor,
     * and that registration order is the order in which validate and destroy visit them.
     */
    public final ImpactOrderParamAccount accountEditor;
    public final ImpactOrderParamOrderType orderTypeEditor;
    public final ImpactOrderParamTimeInForce tifEditor;
    public final ImpactOrderParamMarketHours marketHoursEditor;
    public final ImpactOrderParamAmount amountEditor;
    public final ImpactOrderParamQty quantityEditor;
    public final ImpactOrderParamLimitPrice limitPriceEditor;
    public final ImpactOrderParamStopPrice stopPriceEditor;

    /**
     * Built once, after all editors exist, because the anonymous listener reads the editor fields.
     * It is attached to every editor sheet that showEditorDialog creates.
     */
    public final OrderEditorView editorListener;

    /**
     * Captured from the host once at construction; isClosePosition and isCloseSide return these
     * copies instead of asking the host again.
     */
    public final boolean closePosition;
    public final boolean closeSide;

    /**
     * Builds every editor against its layout container, registers them and attaches the dialog
     * listeners. managedOrderCallback and accountSelectionListener are field initializers, so Java
     * has already set them after super(host) even though they are declared below this constructor.
     */
    public ImpactOrderEntryDataHolder(ImpactOrderEditCallbacks host) {
        super(host);
        this.host = host;

        Activity activity = host.getActivity();

        closePosition = host.isClosePosition();
        closeSide = host.isCloseSide();
        orderOrigin = host.orderOrigin();

        Activity activity1 = host.getActivity();

        // One color value fills both text-color fields, so getBuyThumbColor and getSellThumbColor
        // return the same color.
        primaryTextColor = secondaryTextColor = ContextCompat.getColor(activity, R.color.impact_button_secondary_text_color_selector);

        // The same theme accent fills both accent fields, so the buy and sell track colors match.
        accentColor = accentColorAttr = BaseUIUtil.getAttrColor(activity1, R.attr.impact_accent);

        // The account editor looks up its container through the activity and is built in account
        // mode. The other editors look up their containers through the host.
        accountEditor = new ImpactOrderParamAccount(this, new OrderSectionBuilder().
                setContainer(host.getActivity().findViewById(R.id.account_label_container)).setActivity(activity).setCallback(managedOrderCallback).setSpinnerId(R.id.SpinnerAccount).setLabelId(R.id.accountTextPrimary).setAccountMode(true));

        orderTypeEditor = new ImpactOrderParamOrderType(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.orderTypeHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback).setSpinnerId(R.id.SpinnerOType).setValueTextId(R.id.TextViewOTypeValue).setLabelId(R.id.SpinnerOrdTypeLabel));

        tifEditor = new ImpactOrderParamTimeInForce(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.LinearLayoutTIFHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback).setSpinnerId(R.id.SpinnerTIF).setValueTextId(R.id.TextViewTIFValue).setLabelId(R.id.SpinnerTifLabel));

        marketHoursEditor = new ImpactOrderParamMarketHours(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.LinearLayoutMarketHoursHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback)
                .setSpinnerId(R.id.SpinnerMarketHours).setValueTextId(R.id.TextViewMarketHoursValue).setLabelId(R.id.SpinnerMarketHoursLabel));

        // The amount and quantity editors are built alike, each with a text editor, a value label
        // and plus/minus buttons. recalcEditor later converts values between these two.
        amountEditor = new ImpactOrderParamAmount(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.LinearLayoutAmountHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback).setEditorId(R.id.AmountEditor).
                setValueTextId(R.id.TextViewAmountValue)
                .setPlusId(R.id.AmountPlus).setMinusId(R.id.AmountMinus));
        quantityEditor = new ImpactOrderParamQty(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.LinearLayoutQTYHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback).setEditorId(R.id.QtyEditor).
                setValueTextId(R.id.TextViewQTYValue)
                .setPlusId(R.id.QtyPlus).setMinusId(R.id.QtyMinus));
        limitPriceEditor = new ImpactOrderParamLimitPrice(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.LinearLayoutLimitHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback)
                .setEditorId(R.id.LmtPriceEditor).setValueTextId(R.id.TextViewLimitValue).setPlusId(R.id.LmtPricePlus).setMinusId(R.id.LmtPriceMinus));
        stopPriceEditor = new ImpactOrderParamStopPrice(this, new OrderSectionBuilder()
                .setContainer(host.findViewById(R.id.LinearLayoutStopHolder)).setActivity(host.getActivity()).setCallback(managedOrderCallback)
                .setEditorId(R.id.StopPriceEditor).setValueTextId(R.id.TextViewStopValue).setPlusId(R.id.StopPricePlus).setMinusId(R.id.StopPriceMinus));

        // This registration order is the iteration order seen by validate, destroy and any other
        // walk over this holder.
        add(accountEditor);
        add(orderTypeEditor);
        add(tifEditor);
        add(marketHoursEditor);
        add(amountEditor);
        add(quantityEditor);
        add(limitPriceEditor);
        add(stopPriceEditor);

        // The status, fill and status-detail rows get no change callback, so they never reach
        // onEditorValueChanged.
        add(new ImpactOrderParamStatusDetails(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.order_status_details_holder)).setActivity(activity)));
        add(new ImpactOrderParamFilled(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.order_filled_holder)).setActivity(activity)));
        add(new ImpactOrderParamStatus(this, new OrderSectionBuilder().
                setContainer(host.findViewById(R.id.order_status_holder)).setActivity(activity)));

        editorListener = createEditorListener();

        // Dialog wiring needs the support fragment manager, so hosts that are not FragmentActivity
        // instances skip it.
        if (activity instanceof FragmentActivity) {
            final FragmentActivity actionFragment = (FragmentActivity) activity;
            final FragmentManager fragmentManager = actionFragment.getSupportFragmentManager();
            // An editor sheet already registered under this tag would not have this holder's
            // editorListener, which is attached only in showEditorDialog, so it is dismissed
            // rather than reused.
            Fragment bottomSheetDialogFragment = fragmentManager.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
            if (bottomSheetDialogFragment instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) bottomSheetDialogFragment).dismiss();
            }
            // Binds this holder's account listener to the account sheet through the fragment
            // manager, so an account sheet picked up from it reports to this holder.
            Oe2AccountBottomSheetDialogFragment.Companion.attachListener(fragmentManager, accountSelectionListener);
        }

    }

    @Override
    public void setOrderWithDetails(OrderView o, List presenterList, boolean updateTiff, OrderRulesType orderRulesType) {
        super.setOrderWithDetails(o, presenterList, updateTiff, orderRulesType);
        if (o instanceof OrderView.OrderViewAdapter) {
            orderRulesSource = (OrderView.OrderViewAdapter) o;
        }
        // The super call and the adapter capture still happen for null, but nothing is loaded or
        // recomputed.
        if (o == null) {
            return;
        }
        for (final OrderEntryPresenter p : (List<OrderEntryPresenter>) presenterList) {
            final OrderParamView paramView = ((BaseOrderEditor) p).getParamView();
            if (paramView != null) {
                paramView.onBeforeUpdate();
            }
        }
        boolean modifyMode = isModifyMode();
        for (final OrderEntryPresenter p : (List<OrderEntryPresenter>) presenterList) {
            // A presenter loads the order only if the order has data and one of three things
            // holds: modify mode, the presenter is not compatible with this rules type, or the
            // presenter is allowed for it. A compatible presenter that is not allowed keeps its
            // current value outside modify mode.
            if (o.hasOrderData() && (modifyMode ||
                    !p.isCompatibleWith(orderRulesType) ||
                    p.isAllowed(orderRulesType))) {
                p.loadOrder(o);
            }
        }
        for (final OrderEntryPresenter p : (List<OrderEntryPresenter>) presenterList) {
            final OrderParamView paramView = ((BaseOrderEditor) p).getParamView();
            if (paramView != null) {
                paramView.onAfterUpdate();
            }
        }
        // Visibility is settled first because recalcEditor and updatePriceDisplay depend on which
        // editors are visible. recalcDerivedEditor(true) is forced so that the loaded values
        // overwrite the derived editor even if it has focus.
        checkVisibility();
        resetAll();
        applyOrderTypeChange();
        recalcDerivedEditor(true);
        updatePriceDisplay();
        // The default time in force is applied only on the initial rules load, and only outside
        // advanced mode, so a loaded or user-chosen value is not replaced later.
        if (OrderRulesType.initial(orderRulesType) && !isAdvanced()) {
            tifEditor.applyDefaultTif();
        }
        // The host is told about the loaded account, and listeners are told about the loaded
        // quantity, even when neither value changed.
        final OrderParamValueHolder accountHolder = (OrderParamValueHolder) accountEditor.getValue();
        if (accountHolder != null) {
            getRecordSource().onAccountChanged((Account) accountHolder.value());
        }
        notifyQuantityChanged();
    }

    @Override
    public boolean isStopOrder() {
        // True only when the current order type token equals STOP. A missing order type gives
        // false.
        final OrderTypeWithFlags typeWithFlags = getOrderTypeState();
        return typeWithFlags != null && StringUtils.isSame(typeWithFlags.getOrderTypeToken(), OrderTypeToken.STOP);
    }

    public void recalcDerivedEditorDefault() {
        recalcDerivedEditor(false);
    }

    /**
     * Recomputes whichever of amount and quantity the user is not controlling, for crypto only.
     * When no control type is set, or it is NOT_MODIFIED, the current amount mode decides. For
     * example, in amount mode the amount editor is the source and the quantity editor is the
     * target, with fromAmount true. Other control types change nothing.
     */
    public final void recalcDerivedEditor(boolean forceRecalc) {
        if (!SecType.isCrypto(getSecType())) {
            return;
        }
        BaseOrderEntryDataHolder.ControlType ct = getControlType();
        if (ct == null || ct == BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
            if (isAmountMode()) {
                ct = BaseOrderEntryDataHolder.ControlType.AMOUNT;
            } else {
                ct = BaseOrderEntryDataHolder.ControlType.QUANTITY;
            }
        }
        switch (ct) {
            case AMOUNT:
                recalcEditor(amountEditor, quantityEditor, true, forceRecalc);
                break;
            case QUANTITY:
                recalcEditor(quantityEditor, amountEditor, false, forceRecalc);
                break;
            default:
                break;
        }
    }

    @Override
    public int getBuyThumbColor() {
        return primaryTextColor;
    }

    /**
     * Runs after a value change, for crypto only. When amount or quantity changed, the changed
     * editor's validation message is shown and its counterpart is recomputed. Any other source
     * triggers the default recalculation.
     */
    public void onEditorFocusChanged(Object source) {
        if (!SecType.isCrypto(getSecType())) {
            return;
        }
        if (source == quantityEditor) {
            // This local shadows the field, so the recalcEditor call goes through this. to reach
            // the fields.
            final ImpactOrderParamQty quantityEditor = (ImpactOrderParamQty) source;
            showWarning(quantityEditor.getValidationMessage());
            recalcEditor(this.quantityEditor, this.amountEditor, false, false);
        } else if (source == amountEditor) {
            // The amount editor is cast to ImpactOrderParamQty, the type recalcEditor and
            // showWarning's source use for both editors.
            final ImpactOrderParamQty amountEditor = (ImpactOrderParamQty) source;
            showWarning(amountEditor.getValidationMessage());
            recalcEditor(this.amountEditor, this.quantityEditor, true, false);
        } else {
            recalcDerivedEditorDefault();
            // After an order type change, both amount and quantity are re-enabled whatever state
            // the previous type left them in.
            if (source == orderTypeEditor) {
                quantityEditor.setEnabled(true);
                amountEditor.setEnabled(true);
            }
        }
    }

    private boolean isOrderEntryValid() {
        // Combines the rules response, the account, the order type and the security type into one
        // check. isAmountEditorActive and the estimate formatting both use it.
        return OrderUtils.isOrderEntryValid(getRulesResponse(), getAccountModel(), getOrderTypeState(), getSecType());
    }

    /**
     * Listener for the account bottom sheet. It is attached in the constructor and passed again
     * whenever showAccountSelector opens the sheet.
     */
    public final AccountSelectionListener accountSelectionListener = new AccountSelectionListener() {
        @Override
        public void onClear() {
        }

        @Override
        public void onAccountSelected(Account account) {
            // The editor takes whatever was selected, including null or an unspecified account.
            // The host's onAccountChanged fires only for a real account.
            accountEditor.setValue(new OrderParamValueHolder(account));
            if (account != null && !Account.isUnspecified(account)) {
                host.onAccountChanged(account);
            }
        }

        @Override
        public List getAccountChoices() {
            // The account choices come from the current rules response, so they follow the latest
            // updateRules.
            return OrderUtils.getAccountChoices(ImpactOrderEntryDataHolder.this.getRulesResponse());
        }
    };

    /**
     * Starts false. updatePriceDisplay sets it when it finds a limit or market price, to true only
     * if a usable reference price also exists. Once it is true, refreshFromRecord stops refreshing
     * the estimate for non-crypto records.
     */
    public final AtomicBoolean pricesValid = new AtomicBoolean(false);

    /**
     * Callback passed to each child editor; value changes are ignored while it is not active.
     */
    public final OrderEntryPresenter.ManagedOrderChangeCallback managedOrderCallback = new OrderEntryPresenter.ManagedOrderChangeCallback() {
        @Override
        public void onValueChanged(final Object source, final Object value) {
            if (!isActive()) {
                LogUtils.logWithFlag("ImpactOrderEntryDataHolder.ManagedOrderChangeCallback ignored " + source + "|value" + value, true);
                return;
            }
            // This is the single point where every editor built with this callback hands its
            // change to onEditorValueChanged.
            onEditorValueChanged(source, value);
        }
    };

    @Override
    public int getBuyDrawableRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    @Override
    public void refresh() {
        // The market hours editor also becomes read-only in edit mode. Every other editor here
        // follows only the read-only flag.
        final boolean readOnly = isReadOnly();
        quantityEditor.setReadOnly(readOnly);
        amountEditor.setReadOnly(readOnly);
        tifEditor.setReadOnly(readOnly);
        marketHoursEditor.setReadOnly(readOnly || isEditMode());
        orderTypeEditor.setReadOnly(readOnly);
        limitPriceEditor.setReadOnly(readOnly);
        stopPriceEditor.setReadOnly(readOnly);
    }

    @Override
    public int getSellThumbColor() {
        return secondaryTextColor;
    }

    /**
     * Recomputes the estimate label for new orders (not modify mode) whose security type supports
     * estimates and whose order type is in the limit family. In any other case, or when no usable
     * limit or market price exists, the amount stays null and displayedAmount is cleared.
     */
    public void updatePriceDisplay() {
        final OrderTypeWithFlags orderTypeFlags = getOrderTypeState();
        final boolean modifyMode = isModifyMode();
        String amount = null;
        if (!modifyMode &&
                SecType.supportsEstimate(getSecType()) &&
                OrderTypeToken.isLimitFamily(orderTypeFlags == null ? null : orderTypeFlags.getOrderTypeToken())) {
            // Price lookup order: a limit or market price must exist first, and only then is the
            // reference price computed. That computation uses an order request built without
            // account or order type checks.
            Double limitOrMarketPrice = PriceRefUtils.getLimitOrMarketPrice(host.getRecordOrSnapshot(), getRulesResponse());
            if (!LogUtils.isNullOrZeroOrMax(limitOrMarketPrice)) {
                final Double ref = PriceRefUtils.getReferencePrice(getRecordOrSnapshot(), buildSilentOrderRequest(host.getRecord().getConid()), getRulesResponse());
                amount = OrderUtils.formatAmount(getRulesResponse(),
                        ref,
                        naText, isAmountMode(), isOrderEntryValid(), getCurrentEditorValue(),
                        false, true);
                // Inside this branch the limit or market price is already known to be usable, so
                // the stored flag effectively follows the reference price.
                pricesValid.set(!LogUtils.isNullOrZeroOrMax(limitOrMarketPrice) && !LogUtils.isNullOrZeroOrMax(ref));
            }
        }
        displayedAmount = amount;
        // For crypto the label is driven by updateDisplayedValue, which recalcEditor calls, so
        // only non-crypto records refresh it here.
        if (!SecType.isCrypto(getSecType())) {
            host.refreshEstimateLabel(amount);
        }
    }

    /**
     * Asks the host to redecorate for the current order type. A holder that is not an impact
     * holder sends a null decoration. Exceptions are logged and swallowed so that a decoration
     * failure cannot stop setOrderWithDetails or onEditorValueChanged partway through.
     */
    public final void applyOrderTypeChange() {
        try {
            final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) orderTypeEditor.getValue();
            final OrderTypeWithFlags typeFlags = orderTypeEditor.isImpactHolder(orderTypeHolder) ? (OrderTypeWithFlags) orderTypeHolder.value() : null;
            host.refreshOrderTypeDecoration(typeFlags == null ? null : Oe2OrderType.Companion.fromOrderType(typeFlags));
        } catch (Exception e) {
            logger.logWithError("failed to decorate order type change", e);
        }
    }

    @Override
    public JSONObject toJson2(OrderRulesType orderRulesType, boolean includeModel) {
        final OrderTypeWithFlags typeWithFlags = getOrderTypeState();
        if (orderTypeEditor.isImpactHolder((new OrderParamValueHolder(typeWithFlags)))) {
            // The quantity editor's value goes into exactly one slot. For example, in amount mode
            // a value of 250.0 yields totalQuantity null and cashQuantity 250.0; outside amount
            // mode the opposite holds.
            final Object orderQuantity = getEditorValue(quantityEditor);
            final boolean amountMode = isAmountMode();
            Object totalQuantity = amountMode ? null : orderQuantity;
            Object cashQuantity = amountMode ? orderQuantity : null;
            // The time-in-force code is sent only when the TIF editor has a value. The overnight
            // flag is true only when the market hours row is visible and overnight is selected.
            return OrderPresets.createRulesRequest(getRuleSet(), orderRulesType, includeModel,
                    totalQuantity, cashQuantity, null,
                    typeWithFlags.getOrderTypeToken().getRulesCode(), getEditorValue(limitPriceEditor),
                    getEditorValue(stopPriceEditor), null, null, null,
                    tifEditor.hasValue() ? ((OrderSpec) ((OrderParamValueHolder) tifEditor.getValue()).value()).getTimeInForce().getCode() : null,
                    marketHoursEditor.isVisible() ? marketHoursEditor.isOvernightSelected() : false, null, null, null, null);
        } else {
            LogUtils.logError("Cannot request order rules as the order type is invalid");
            return null;
        }
    }

    @Override
    public int getSellDrawableRes() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    public void setOvernight(boolean aValue) {
        // true maps to OVERNIGHT and false to REGULAR. The value is pushed into the market hours
        // view rather than set through setValueIfChanged.
        MarketHours hours = aValue ? MarketHours.OVERNIGHT : MarketHours.REGULAR;
        marketHoursEditor.pushValueToView(new OrderParamValueHolder(hours));
    }

    @Override
    public int getBuyTrackColor() {
        return accentColor;
    }

    @Override
    public int getSellTrackColor() {
        return accentColorAttr;
    }

    public void setActiveEditorValue(final double d) {
        // Writes to the amount editor for crypto in amount mode and to the quantity editor
        // otherwise, as chosen by getPrimaryEditor.
        getPrimaryEditor().setValueIfChanged(new OrderParamValueHolder(d));
    }

    /**
     * Picks the slider labels. The idle text is PREVIEW_ORDER when a preview is required,
     * otherwise SLIDE_TO_BUY or SLIDE_TO_SELL by side. The progress text and description reuse
     * PREVIEW_ORDER in preview mode and are SUBMITTING otherwise.
     */
    public void updateSliderText(final TwsSlider slider) {
        // 'B' marks the buy side
        final boolean isBuy = 'B' == getRecordSource().side();
        final boolean preview = isPreviewRequired();
        int resId;
        if (preview) {
            resId = R.string.PREVIEW_ORDER;
        } else if (isBuy) {
            resId = R.string.SLIDE_TO_BUY;
        } else {
            resId = R.string.SLIDE_TO_SELL;
        }
        slider.setIdleText(ResourceStrings.getString(resId));

        if (!preview) {
            resId = R.string.SUBMITTING;
        }
        slider.setProgressText(ResourceStrings.getString(resId));
        slider.setProgressDescription(ResourceStrings.getString(resId));
        setLoadingText(slider);
    }

    /**
     * Converts the source editor's value through the reference price and pushes the result into
     * the target. The target is skipped when hidden, or when it has keyboard focus unless
     * forceRecalc is set, so text being typed is not overwritten. A null Double counts as 0.0, and
     * a null holder skips the conversion.
     */
    public final void recalcEditor(ImpactOrderParamQty source, ImpactOrderParamQty target, boolean fromAmount, boolean forceRecalc) {
        if (target.isVisible() && (forceRecalc || !target.getParamView().getEditText().hasFocus())) {
            OrderParamValueHolder holder = (OrderParamValueHolder) source.getValue();
            if (holder != null) {
                final Double refPrice = PriceRefUtils.getReferencePrice(getRecordOrSnapshot(), buildSilentOrderRequest(host.getRecord().getConid()), getRulesResponse());
                final double result = OrderUtils.convertQuantity(getRulesResponse(), refPrice, fromAmount, LogUtils.doubleOrDefault((Double) holder.value(), 0.0));
                target.pushValueToView(new OrderParamValueHolder(result));
            }
        }
        // This runs even when no conversion happened, so the estimate label always reflects the
        // current target editor.
        updateDisplayedValue();
    }

    @Override
    public OrderDataParcelable toParcelable(final OrderDataParcelable.ParcelableContext parcelableContext) {
        OrderDataParcelable orderParcelable = null;
        OrderView o = getOrder();
        final boolean hasOrder = o != null && o.hasOrderData();
        OrderParamValueHolder holder = (OrderParamValueHolder) accountEditor.getValue();
        Account selectedAcc = holder != null ? (Account) holder.value() : null;
        holder = (OrderParamValueHolder) orderTypeEditor.getValue();
        final OrderTypeWithFlags curOrderType = holder != null ? (OrderTypeWithFlags) holder.value() : null;
        holder = (OrderParamValueHolder) tifEditor.getValue();
        final OrderSpec orderSpec = holder != null ? (OrderSpec) holder.value() : null;
        String quantityText = null;
        boolean isOvernight = false;
        OrderPresets rulesInfo = getRulesInfo();
        final Boolean pmAlgo = rulesInfo != null ? rulesInfo.getPmAlgo() : null;
        // TRANSMIT takes text from the primary editor and counts overnight only when its row is
        // visible. SAVE_STATE takes text from the control editor and records the overnight
        // selection even if hidden. Any other context leaves the quantity text null and overnight
        // false.
        switch (parcelableContext) {
            case TRANSMIT:
                quantityText = getPrimaryEditor().getTextValue();
                isOvernight = marketHoursEditor.isVisible() ? marketHoursEditor.isOvernightSelected() : false;
                break;
            case SAVE_STATE:
                quantityText = getControlEditor().getTextValue();
                isOvernight = marketHoursEditor.isOvernightSelected();
                break;
            default:
                break;
        }

        final boolean amountMode = isAmountMode();

        if (isOrderViewReady()) {
            orderParcelable = new OrderDataParcelable()
                    .setAccountId(selectedAcc != null ? selectedAcc.getAccountId() : null)
                    .setSide(Character.toString(side()))
                    .setLimitPrice(isLimitType() ? limitPriceEditor.getTextValue() : null)
                    .setStopPrice(isStopType() ? stopPriceEditor.getTextValue() : null)
                    .setOrderType(OrderTypeWithFlags.isNullOrEmpty(curOrderType) ? null : curOrderType.getOrderTypeToken().getCode())
                    .setOvernight(Boolean.toString(isOvernight))
                    .setQuantityText(quantityText)
                    .setAlgoStrategy(hasOrder ? o.getAlgoStrategy() : null)
                    .setTriggerPrice(hasOrder ? (String) o.getTriggerPrice() : null)
                    .setTimeInForce(orderSpec != null ? orderSpec.getTimeInForce().getCode() : null)
                    .setOrderTypeName(hasOrder ? (String) o.getOrderTypeName() : "")
                    .setAlgoName(hasOrder ? (String) o.getAlgoName() : "")
                    .setOrderKey(hasOrder ? (String) o.getOrderKey() : null)
                    .setPermId(hasOrder ? o.orderId() : null)
                    .setQuantity(hasOrder ? o.getQuantity() : null)
                    .setAmountMode(Boolean.valueOf(amountMode))
                    .setFlagged(hasOrder && o.isFlagged())
                    .setPmAlgo(pmAlgo != null ? pmAlgo.toString() : null)
                    .setDisplayOnly(hasOrder && o.isDisplayOnly());
        }
        return orderParcelable;
    }

    /**
     * Shows the counterpart of the editor being typed in. In amount mode the label shows the
     * derived quantity, otherwise the derived amount. A hidden or empty target clears both
     * displayedAmount and the host label to an empty string.
     */
    public final void updateDisplayedValue() {
        // The editor whose value is shown in the estimate label
        ImpactOrderParamQty target = isAmountMode() ? quantityEditor : amountEditor;
        String amount = null;

        if (target.isVisible() && target.getValue() != null) {
            amount = target.formatQuantity((Double) ((OrderParamValueHolder) target.getValue()).value(), false);
            displayedAmount = amount;
            host.refreshEstimateLabel(amount);
        } else {
            displayedAmount = "";
            host.refreshEstimateLabel("");
        }
    }

    @Override
    public TimeInForce getSelectedTimeInForce() {
        // Returns null when the TIF editor has no value.
        Object editorValue = getEditorValue(tifEditor);
        return editorValue != null ? ((OrderSpec) editorValue).getTimeInForce() : null;
    }

    /**
     * For crypto, aligns amount mode with the display rule for the current order type and side.
     * setAmountMode, which also rewrites the editors' text and input type, is called only when the
     * mode actually differs.
     */
    public void applyCryptoDisplayRule() {
        if (SecType.isCrypto(getSecType())) {
            CryptoDisplayRule rule = getCryptoDisplayRule();
            if (rule != null && isAmountMode() != rule.isAmountMode()) {
                setAmountMode(rule.isAmountMode());
            }
        }
    }

    @Override
    public void destroy() {
        // Visits every registered presenter, including the read-only status rows, and casts each
        // to BaseOrderEditor.
        for (final OrderEntryPresenter p : (Iterable<OrderEntryPresenter>) this) {
            ((BaseOrderEditor) p).destroy();
        }
    }

    @Override
    public OrderView.OrderViewAdapter getOrderView() {
        return orderRulesSource;
    }

    @Override
    public boolean isEditable2() {
        final OrderTypeWithFlags typeWithState = getOrderTypeState();
        // A missing order type counts as editable. Otherwise the order type token decides.
        return typeWithState == null || typeWithState.getOrderTypeToken().isEditable();
    }

    @Override
    public void updateRules(final OrderRulesResponse rules, char side) {
        // Once the base class has taken the new rules, the estimate, the derived editor and both
        // input types are refreshed so they follow the new rules.
        super.updateRules(rules, side);
        updatePriceDisplay();
        recalcDerivedEditorDefault();
        quantityEditor.updateInputType();
        amountEditor.updateInputType();
    }

    /**
     * Updates Text by Quantity/Amount mode.
     */
    public final void updateAmountQuantityMode() {
        // Both editors are updated because each shows different text depending on whether amount
        // or quantity is the mode.
        final boolean amountMode = isAmountMode();
        quantityEditor.updateDisplayText(amountMode);
        quantityEditor.updateInputType();
        amountEditor.updateDisplayText(amountMode);
        amountEditor.updateInputType();
    }

    @Override
    public boolean validate(boolean ignoreOrderType, boolean ignoreTotalQty, boolean ignoreMarketHours) {
        for (final OrderEntryPresenter p : (Iterable<OrderEntryPresenter>) this) {
            if (p.isActive2() &&
                    (!ignoreOrderType || p != orderTypeEditor) &&
                    (!ignoreTotalQty || (p != quantityEditor && p != amountEditor)) &&
                    (!ignoreMarketHours || p != marketHoursEditor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AMOUNT and QUANTITY map to their editors. Any other control type, including null, falls back
     * to the primary editor.
     */
    public final ImpactOrderParamQty getControlEditor() {
        final BaseOrderEntryDataHolder.ControlType ct = getControlType();
        if (ct == BaseOrderEntryDataHolder.ControlType.AMOUNT) {
            return amountEditor;
        } else if (ct == BaseOrderEntryDataHolder.ControlType.QUANTITY) {
            return quantityEditor;
        } else {
            return getPrimaryEditor();
        }
    }

    @Override
    public void setErrorText(String text) {
        // Errors are shown as the quantity editor's helper text, and the sheet's QUANTITY page is
        // refreshed to show them.
        quantityEditor.setHelperText(text);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(), Oe2EditorType.QUANTITY);
    }

    @Override
    public void setTitle(String text) {
        // The title is shown as the quantity editor's warning text, and the sheet's QUANTITY page
        // is refreshed.
        quantityEditor.setWarningText(text);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(), Oe2EditorType.QUANTITY);
    }

    @Override
    public StringBuilder buildDescription() {
        StringBuilder sb = super.buildDescription();
        // The account line is added only when the host has no partition id. If the editor holds no
        // account it is appended regardless of the globally selected account; otherwise it is
        // appended only if the chosen account is unspecified.
        if (host.getPartitionId() == null) {
            Account a = getAccountModel();
            Account checked = a != null ? a : Control.instance().getSelectedAccount();
            if (a == null || Account.isUnspecified(checked)) {
                BaseUIUtil.appendSeparator(sb, "\n");
                sb.append(ResourceStrings.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
        }

        // The primary editor's display string is appended on a new line when present.
        final String amount = getPrimaryEditor().getDisplayString();
        if (amount != null) {
            BaseUIUtil.appendSeparator(sb, "\n");
            sb.append(amount);
        }
        return sb;
    }

    @Override
    public boolean isReadOnly() {
        // Order-status mode also makes the whole entry read-only, on top of the base rule.
        return super.isReadOnly() || host.isOrderStatusMode();
    }

    @Override
    public Account getAccountModel() {
        final OrderParamValueHolder accH = (OrderParamValueHolder) accountEditor.getValue();
        return accH != null ? (Account) accH.value() : null;
    }

    @Override
    public boolean isEditMode() {
        return host.isEditMode();
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return getRulesResponse();
    }

    @Override
    public OrderTypeWithFlags getOrderTypeState() {
        final OrderParamValueHolder typeHolder = (OrderParamValueHolder) orderTypeEditor.getValue();
        return typeHolder != null ? (OrderTypeWithFlags) typeHolder.value() : null;
    }

    @Override
    public Record getRecordOrSnapshot() {
        return host.getRecordOrSnapshot();
    }

    @Override
    public boolean isAmountEditorActive() {
        // True when the entry passes isOrderEntryValid and quantity, not amount, is the mode.
        return isOrderEntryValid() && !isAmountMode();
    }

    @Override
    public void setAmountMode(final boolean amountMode) {
        // After the mode is stored, both editors' text and input types are rewritten for it.
        super.setAmountMode(amountMode);
        updateAmountQuantityMode();
    }

    @Override
    public CryptoDisplayRule getCryptoDisplayRule() {
        // Only crypto with a known order type gets a rule, looked up by order type token and side.
        // Every other case returns null.
        if (SecType.isCrypto(getSecType())) {
            final OrderTypeWithFlags orderTypeState = getOrderTypeState();
            return orderTypeState == null ? null : CryptoDisplayRule.getByOrderTypeAndSide(orderTypeState.getOrderTypeToken(), side());
        }
        return null;
    }

    @Override
    public void requestNextEditor() {
        // Forwards to the editor sheet if one is registered under the tag; otherwise this does
        // nothing. The host activity must be a BaseActivity for this cast.
        Fragment bottomSheetDialogFragment = ((BaseActivity) host.getActivity()).getSupportFragmentManager()
                .findFragmentByTag("OrderEntryEditorBottomSheetDialog");
        if (bottomSheetDialogFragment instanceof Oe2EditorBottomSheetDialog) {
            ((Oe2EditorBottomSheetDialog) bottomSheetDialogFragment).requestNextEditor();
        }
    }

    @Override
    public boolean isClosePosition() {
        return closePosition;
    }

    @Override
    public boolean isCloseSide() {
        return closeSide;
    }

    @Override
    public boolean isOvernight() {
        return getRecordSource().isOvernight();
    }

    @Override
    public boolean isLimitOrder() {
        final OrderTypeWithFlags orderTypeState = getOrderTypeState();
        return orderTypeState != null && StringUtils.isSame(orderTypeState.getOrderTypeToken(), OrderTypeToken.LIMIT);
    }

    @Override
    public void showEditorDialog(final Oe2EditorType editorType) {
        final Activity activity = host.getActivity();
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        if (activity.isFinishing()) {
            LogUtils.logError("ImpactOrderEntryDataHolder.showOrderParameterEditorDialogIfNotShown: failed activity is finishing");
            return;
        }
        final FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();

        // ACCOUNT uses the separate account sheet, opened only once TradeAccountManager reports it
        // is ready.
        if (StringUtils.isSame(editorType, Oe2EditorType.ACCOUNT)) {
            TradeAccountManager.getInstance().onInstanceReady(instance -> showAccountSelector(fragmentManager, instance));
            return;
        }

        Fragment bottomSheetDialogFragment = fragmentManager.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
        // When a sheet already exists it is switched to the requested editor, so at most one sheet
        // is ever added under the tag.
        if (bottomSheetDialogFragment != null) {
            if (bottomSheetDialogFragment instanceof Oe2EditorBottomSheetDialog) {
                Oe2EditorBottomSheetDialog dialog = (Oe2EditorBottomSheetDialog) bottomSheetDialogFragment;
                dialog.updateEditorType(editorType);
            }
            return;
        }

        final Oe2EditorBottomSheetDialog dialog = Oe2EditorBottomSheetDialog.newInstance(
                new OrderEditorArgs(editorType));

        // The new sheet is added into the coordinator under the shared tag, and the editor
        // listener is attached right after the transaction is committed.
        fragmentManager.beginTransaction().add(R.id.coordinator, dialog, "OrderEntryEditorBottomSheetDialog").commit();
        dialog.modifiedValueListener(editorListener);
    }

    /**
     * Builds the adapter the editor sheet uses to read and write the editors. currentEditor tracks
     * the editor the sheet focused, so that focus can be cleared later.
     */
    public final OrderEditorView createEditorListener() {
        return new OrderEditorView() {
            // current active editor
            public BaseOrderEditor currentEditor;

            @Override
            public void setEditorTypeView(Oe2EditorType value) {
                BaseOrderEditor selected;
                // Each sheet editor type maps to one editor field. Any other type throws
                // IllegalArgumentException.
                switch (value) {
                    case ACCOUNT:
                        selected = accountEditor;
                        break;
                    case ORDER_TYPE:
                        selected = orderTypeEditor;
                        break;
                    case TIF:
                        selected = tifEditor;
                        break;
                    case MARKET_HOURS:
                        selected = marketHoursEditor;
                        break;
                    case QUANTITY:
                        selected = quantityEditor;
                        break;
                    case AMOUNT:
                        selected = amountEditor;
                        break;
                    case LIMIT_PRICE:
                        selected = limitPriceEditor;
                        break;
                    case STOP_PRICE:
                        selected = stopPriceEditor;
                        break;
                    default:
                        throw new IllegalArgumentException("Not supported Editor type.");
                }
                // The previous editor is unfocused before the new one is focused, so at most one
                // param view is marked focused at a time.
                if (currentEditor != null && currentEditor.getParamView() != null) {
                    currentEditor.getParamView().setFocused(false);
                }
                currentEditor = selected;
                OrderParamView paramView = selected.getParamView();
                View view = paramView != null ? paramView.getFocusView() : null;
                if (view != null) {
                    view.requestFocus();
                }

                if (paramView != null) {
                    paramView.setFocused(true);
                }
            }

            @Override
            public void refreshEditors(boolean amountMode) {
                ImpactOrderEntryDataHolder.this.refreshEditors(amountMode);
            }

            @Override
            public boolean isFractionalOnly() {
                return quantityEditor.isFractionalOnly();
            }

            @Override
            public void transmit() {
                // Editor focus is cleared before the host fragment, which must be an
                // ImpactOrderEditFragment, transmits.
                clearEditorFocus();
                ((ImpactOrderEditFragment) host.getFragment()).transmitOrder();
            }

            @Override
            public void clearFocus() {
                clearEditorFocus();
            }

            @Override
            public String getSymbol() {
                // The quantity editor's helper text takes precedence over the record symbol.
                // setErrorText also writes that helper text.
                String symbol = quantityEditor.getHelperText();
                if (StringUtils.isNotEmpty(symbol)) {
                    return symbol;
                }
                return record().getSymbol();
            }

            @Override
            public String getWarningText() {
                return quantityEditor.getWarningText();
            }

            @Override
            public String getDisplayedAmount() {
                return displayedAmount;
            }

            @Override
            public SecType getSecType() {
                return ImpactOrderEntryDataHolder.this.getSecType();
            }

            @Override
            public double getLimitPrice() {
                // The price is computed from the editor value together with the record, the side
                // and the rules, so the sheet shows the same display value as the editor.
                return ImpactPriceOrderParamBase.computeDisplayValue((OrderParamValueHolder) limitPriceEditor.getValue(), host.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(), ImpactOrderEntryDataHolder.this.getRulesResponse());
            }

            @Override
            public double getStopPrice() {
                return ImpactPriceOrderParamBase.computeDisplayValue((OrderParamValueHolder) stopPriceEditor.getValue(), host.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(), ImpactOrderEntryDataHolder.this.getRulesResponse());
            }

            @Override
            public String getHeaderText() {
                return host.getHeaderText();
            }

            @Override
            public PriceLadder getPriceLadder() {
                return quantityEditor.getPriceLadder();
            }

            @Override
            public Record record() {
                return ImpactOrderEntryDataHolder.this.getRecordSource().getRecord();
            }

            @Override
            public OrderSide getContract() {
                return OrderSide.fromChar(ImpactOrderEntryDataHolder.this.side());
            }

            @Override
            public boolean isQuantityEditable() {
                return quantityEditor.isQuantityEditable();
            }

            @Override
            public EditText getLimitPriceField() {
                return (EditText) limitPriceEditor.getParamView().getEditText();
            }

            @Override
            public EditText getAmountField() {
                return (EditText) amountEditor.getParamView().getEditText();
            }

            @Override
            public EditText getQuantityField() {
                return (EditText) quantityEditor.getParamView().getEditText();
            }

            @Override
            public EditText getStopPriceField() {
                return (EditText) stopPriceEditor.getParamView().getEditText();
            }

            @Override
            public double getQuantityValue() {
                final OrderParamValueHolder holder = (OrderParamValueHolder) quantityEditor.getValue();
                // An empty editor or a null value reads as 0.0.
                return holder != null ? LogUtils.doubleOrDefault((Double) holder.value(), 0.0) : 0.0;
            }

            @Override
            public boolean isEditMode() {
                return host.isEditMode();
            }

            @Override
            public OrderRulesResponse getOrderRulesResponse() {
                return ImpactOrderEntryDataHolder.this.getRulesResponse();
            }

            @Override
            public void setOrderType(OrderTypeWithFlags value) {
                // These setters go through setValueIfChanged, the same entry point
                // setActiveEditorValue uses.
                orderTypeEditor.setValueIfChanged(new OrderParamValueHolder(value));
            }

            @Override
            public void setMarketHours(MarketHours value) {
                marketHoursEditor.setValueIfChanged(new OrderParamValueHolder(value));
            }

            @Override
            public void setOrderSpec(OrderSpec value) {
                tifEditor.setValueIfChanged(new OrderParamValueHolder(value));
            }

            @Override
            public List getTifOptions() {
                return tifEditor.getOptions();
            }

            @Override
            public List getMarketHoursOptions() {
                return marketHoursEditor.getOptions();
            }

            @Override
            public List getOrderTypeOptions() {
                return orderTypeEditor.getOptions();
            }

            @Override
            public OrderTypeWithFlags getOrderType() {
                final OrderParamValueHolder holder = (OrderParamValueHolder) orderTypeEditor.getValue();
                // Returns null unless the holder passes the editor's own type check. getOrderSpec
                // and getMarketHours follow the same pattern with their own checks.
                return orderTypeEditor.isImpactHolder(holder) ? (OrderTypeWithFlags) holder.value() : null;
            }

            @Override
            public boolean isAmountMode() {
                return ImpactOrderEntryDataHolder.this.isAmountMode();
            }

            @Override
            public OrderSpec getOrderSpec() {
                final OrderParamValueHolder holder = (OrderParamValueHolder) tifEditor.getValue();
                return tifEditor.isHolderCompatible(holder) ? (OrderSpec) holder.value() : null;
            }

            @Override
            public MarketHours getMarketHours() {
                final OrderParamValueHolder holder = (OrderParamValueHolder) marketHoursEditor.getValue();
                return marketHoursEditor.isValidHours(holder) ? (MarketHours) holder.value() : null;
            }

            // Lists sheet pages in a fixed order: stop, limit, order type, TIF, market hours,
            // amount, quantity. The price editors need only be visible; the others must also be
            // unlocked. For example, a limit order with a locked TIF gives LIMIT_PRICE and
            // ORDER_TYPE but no TIF.
            @Override
            public List getVisibleEditors() {
                List<Oe2EditorType> result = new ArrayList<>();
                if (stopPriceEditor.isVisible()) {
                    result.add(Oe2EditorType.STOP_PRICE);
                }
                if (limitPriceEditor.isVisible()) {
                    result.add(Oe2EditorType.LIMIT_PRICE);
                }
                if (orderTypeEditor.isVisible() && !orderTypeEditor.isLocked()) {
                    result.add(Oe2EditorType.ORDER_TYPE);
                }
                if (tifEditor.isVisible() && !tifEditor.isLocked()) {
                    result.add(Oe2EditorType.TIF);
                }
                if (marketHoursEditor.isVisible() && !marketHoursEditor.isLocked()) {
                    result.add(Oe2EditorType.MARKET_HOURS);
                }
                if (amountEditor.isVisible() && !amountEditor.isLocked()) {
                    result.add(Oe2EditorType.AMOUNT);
                }
                if (quantityEditor.isVisible() && !quantityEditor.isLocked()) {
                    result.add(Oe2EditorType.QUANTITY);
                }
                return result;
            }

            // Clears focus only when the current editor has a focus view. It also marks the view
            // unfocused and sends an accessibility focus event for it.
            public final void clearEditorFocus() {
                BaseOrderEditor editor = currentEditor;
                View view = null;
                OrderParamView paramView = editor != null ? editor.getParamView() : null;
                if (paramView != null) {
                    view = paramView.getFocusView();
                }
                if (view != null) {
                    view.clearFocus();
                    paramView.setFocused(false);
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        };
    }

    public final void notifyQuantityChanged() {
        // Passes null to the host when the quantity editor is empty.
        final OrderParamValueHolder valueHolder = quantityEditor != null ? (OrderParamValueHolder) quantityEditor.getValue() : null;
        final Double quantity = valueHolder != null ? (Double) valueHolder.value() : null;
        host.onQuantityChanged(quantity);
    }

    /**
     * Unwraps an editor's value, or returns null when the editor has none.
     */
    public final Object getEditorValue(final BaseOrderEditor editor) {
        return editor.hasValue() ? ((OrderParamValueHolder) editor.getValue()).value() : null;
    }

    @Override
    public boolean isOrderStatusMode() {
        return host.isOrderStatusMode();
    }

    @Override
    public Double getReferencePrice() {
        Record r = host.getRecordOrSnapshot();
        OrderDetails details = null;
        try {
            details = buildOrderRequest(r != null ? r.getConid() : null, null, null, Boolean.FALSE, null);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
        return PriceRefUtils.getReferencePrice(r, details, getOrderRules());
    }

    public boolean isOrderTypeAndTifValid() {
        OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) orderTypeEditor.getValue();
        final OrderParamValueHolder tifHolder = (OrderParamValueHolder) tifEditor.getValue();
        // Both holders must pass their editors' own type checks.
        return orderTypeEditor.isImpactHolder(orderTypeHolder) && tifEditor.isHolderCompatible(tifHolder);
    }

    /**
     * Reads the primary editor, treating an empty editor or a null value as 0.0. When an order is
     * loaded, the value is passed through that order's adjustQuantity before it is returned.
     */
    public Double getCurrentEditorValue() {
        ImpactOrderParamQty paramQty = getPrimaryEditor();
        OrderParamValueHolder holder = (OrderParamValueHolder) paramQty.getValue();
        Double value = holder != null ? LogUtils.doubleOrDefault((Double) holder.value(), 0.0) : 0.0;
        OrderView order = getOrder();
        return (order != null) ? order.adjustQuantity(value) : value;
    }

    /**
     * Returns Double.MAX_VALUE when the stop editor holds no price. getLimitPriceValue does the
     * same for the limit editor.
     */
    public Double getStopPriceValue() {
        OrderSideValue stopPrice = (OrderSideValue) ((OrderParamValueHolder) stopPriceEditor.getValue()).value();
        return stopPrice != null ? stopPrice.getPrice().doubleValue() : Double.MAX_VALUE;
    }

    public Double getLimitPriceValue() {
        OrderSideValue limitPrice = (OrderSideValue) ((OrderParamValueHolder) limitPriceEditor.getValue()).value();
        return limitPrice != null ? limitPrice.getPrice().doubleValue() : Double.MAX_VALUE;
    }

    /**
     * Requests ORDER_TYPE_CHANGE rules only when a visible price editor is still empty, as
     * reported by hasUnsavedPriceEdit. For example, switching to a type that shows an empty limit
     * field triggers the request.
     */
    public final void requestOrderRulesOnTypeChange() {
        if (hasUnsavedPriceEdit()) {
            host.requestOrderRules(OrderRulesType.ORDER_TYPE_CHANGE);
        }
    }

    public final boolean hasUnsavedPriceEdit() {
        return (limitPriceEditor.isVisible() && !limitPriceEditor.hasValue()) ||
                (stopPriceEditor.isVisible() && !stopPriceEditor.hasValue());
    }

    /**
     * Central handler for editor changes. Order type and market hours changes get extra handling
     * first. Estimate and derived-value refreshes run only for the sources that affect them, and
     * the host refresh sequence from refresh() onward runs for every source.
     */
    public final void onEditorValueChanged(final Object source, final Object value) {
        boolean orderTypeChanged = source == orderTypeEditor;
        // On an order type change, steps run in this order: display rule, visibility, decoration,
        // amount/quantity text, default TIF. The mode and visibility are settled before the TIF
        // default is chosen.
        if (orderTypeChanged) {
            applyCryptoDisplayRule();
            checkVisibility();
            applyOrderTypeChange();
            updateAmountQuantityMode();
            tifEditor.applyDefaultTif();
            // The rules request is queued through post, and only when rules refresh is enabled and
            // no editor besides order type, amount, quantity and market hours is active.
            if (isRulesRefreshEnabled() && !validate(true, true, true)) {
                post(this::requestOrderRulesOnTypeChange);
            }
        }

        if (source == marketHoursEditor) {
            final boolean isValueHolder = value instanceof OrderParamValueHolder;
            if (isValueHolder) {
                final boolean isOvernightSelected = ((OrderParamValueHolder) value).value() == MarketHours.OVERNIGHT;
                // XOR detects a selection that differs from the current overnight state. For
                // example, current regular (false) with OVERNIGHT chosen (true) is a change, while
                // the same value on both sides does nothing.
                if (isOvernight() ^ isOvernightSelected) {
                    // 200 is the id of the overnight switch confirmation dialog
                    if (!validate(false, false, true) || ClipboardUtils.isSuppressed(200)) {
                        getRecordSource().switchOvernightTrading(isOvernightSelected);
                    } else {
                        Bundle params = new Bundle();
                        params.putBoolean("cylerel.act.order.overnight_trading_enable_or_disable", isOvernightSelected);
                        getRecordSource().getActivity().showDialog(200, params);
                    }
                }
            }
        }

        final boolean quantityChanged = source == quantityEditor;
        final boolean limitPriceChanged = source == limitPriceEditor;
        // Amount and stop changes do not refresh the price estimate. The amount editor still
        // triggers the derived recalculation below.
        if (orderTypeChanged || quantityChanged || limitPriceChanged) {
            updatePriceDisplay();
        }

        if (orderTypeChanged || quantityChanged || source == amountEditor || limitPriceChanged) {
            onEditorFocusChanged(source);
        }
        refresh();
        host.checkButtons();
        host.requestClarification();
        tifEditor.refreshTifs();
        marketHoursEditor.refreshValue();
        resetAll();

        // Stop price changes refresh the total estimate even though they skip the price display
        // update above.
        if (orderTypeChanged || quantityChanged || limitPriceChanged || stopPriceEditor == source) {
            host.refreshTotalEstimate();
        }

        if (quantityChanged) {
            notifyQuantityChanged();
        }
    }

    /**
     * Returns the amount editor only for crypto in amount mode. Non-crypto always uses quantity,
     * even when amount mode is on.
     */
    public ImpactOrderParamQty getPrimaryEditor() {
        if (isAmountMode() && SecType.isCrypto(getSecType())) {
            return amountEditor;
        } else {
            return quantityEditor;
        }
    }

    @Override
    public void setEditorType(Oe2EditorType entryPoint) {
        Oe2EditorBottomSheetDialog.valueChangedByField((FragmentActivity) host.getActivity(), entryPoint);
    }

    @Override
    public void setEditorEnabled(boolean enabled, Oe2EditorType editorType) {
        final Activity activity = host.getActivity();
        // Only BaseActivity hosts can toggle sheet editors; others are ignored.
        if (activity instanceof BaseActivity) {
            Oe2EditorBottomSheetDialog.enableEditor((BaseActivity) activity, enabled, editorType);
        }
    }

    /**
     * Applies the mode, recalculates the quantity editor for it and re-enables both editors. A
     * focused quantity field gets its text selected. Entering amount mode with a rules price
     * warning shows that warning for the record's contract.
     */
    private void refreshEditors(boolean amountMode) {
        setAmountMode(amountMode);
        quantityEditor.recalculateValue(isAmountMode());
        quantityEditor.setEnabled(true);
        amountEditor.setEnabled(true);
        final EditText quantityEdit = (EditText) quantityEditor.getParamView().getEditText();
        if (quantityEdit.hasFocus()) {
            quantityEdit.selectAll();
        }
        final OrderRulesResponse rules = getOrderRules();
        if (isAmountMode() && rules != null && rules.hasPriceWarning()) {
            final OrderEntryFragment recordSource = getRecordSource();
            PriceRefUtils.showPriceWarning(recordSource.getRecord().getContractInfo(), rules, recordSource.getActivity());
        }
    }

    @Override
    public void refreshQuantityEditor(boolean amountMode) {
        refreshEditors(amountMode);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) host.getActivity(), Oe2EditorType.QUANTITY);
    }

    /**
     * Crypto recomputes the derived editor on every record update. Non-crypto refreshes the
     * estimate only until pricesValid becomes true. The sheet is refreshed from the record in both
     * cases.
     */
    public void refreshFromRecord() {
        if (SecType.isCrypto(getSecType())) {
            recalcDerivedEditorDefault();
        } else if (!pricesValid.get()) {
            updatePriceDisplay();
        }
        Oe2EditorBottomSheetDialog.updateFromRecord((FragmentActivity) host.getActivity());
    }

    /**
     * Builds the order with both the account check and the order type check enabled.
     */
    public OrderDetails buildOrderRequest(String conid, Long orderId, String orderKey, Boolean isPreOpenEnabled, String accountId) throws InvalidDataException {
        return createOrderRequest(conid, orderId, orderKey, isPreOpenEnabled, accountId, true, true);
    }

    /**
     * Skips both checks, and any exception becomes null. Callers such as the reference price
     * lookups must accept a null request.
     */
    public final OrderDetails buildSilentOrderRequest(String conid) {
        try {
            return createOrderRequest(conid, null, null, Boolean.FALSE, null, false, false);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Assembles OrderDetails from the editors. The order type and TIF holders must be present. An
     * explicit accountId bypasses the account lookup; otherwise the editor's account is used, or
     * the globally selected one when accountEditor is null.
     */
    public OrderDetails createOrderRequest(String conid, Long orderId, String orderKey, Boolean isPreOpenEnabled, String accountId, boolean checkAccountValidity, boolean checkOrderType) throws InvalidDataException {
        final OrderTypeWithFlags orderType = (OrderTypeWithFlags) ((OrderParamValueHolder) orderTypeEditor.getValue()).value();
        final OrderSpec orderSpec = (OrderSpec) ((OrderParamValueHolder) tifEditor.getValue()).value();

        if (checkOrderType) {
            validateOrderType(orderType, orderSpec);
        }

        if (accountId == null) {
            Account account = this.accountEditor != null ? getAccountModel() : Control.instance().getSelectedAccount();
            // An unspecified account throws only when checkAccountValidity is set. Otherwise its
            // id, or null, is sent.
            if (Account.isUnspecified(account) && checkAccountValidity) {
                throw new InvalidDataException(ResourceStrings.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
            accountId = account == null ? null : account.getAccountId();
        }
        final TimeInForce timeInForce = orderSpec != null ? orderSpec.getTimeInForce() : null;
        String orderCondition = timeInForce != null ? timeInForce.getCode() : null;

        final OrderSideValue limitPrice = (OrderSideValue) ((OrderParamValueHolder) limitPriceEditor.getValue()).value();
        final OrderSideValue stopPrice = (OrderSideValue) ((OrderParamValueHolder) stopPriceEditor.getValue()).value();

        // Overnight requires all three: the order type allows it, the market hours row is visible,
        // and overnight is selected.
        Boolean overnight = orderType.allowsOvernight() && marketHoursEditor.isVisible() && marketHoursEditor.isOvernightSelected();
        return new OrderDetails(
                accountId,
                conid,
                side(),
                getCurrentEditorValue(),
                null,
                orderType.getOrderTypeToken().getCode(),
                limitPrice != null && PriceRules.isValidPrice(Double.valueOf(limitPrice.getValue())) ? Double.valueOf(limitPrice.getValue()) : null,
                stopPrice != null && PriceRules.isValidPrice(Double.valueOf(stopPrice.getValue())) ? Double.valueOf(stopPrice.getValue()) : null,
                null,
                null,
                null,
                orderCondition,
                null,
                null,
                orderId,
                overnight,
                null,
                orderKey,
                null,
                isPreOpenEnabled,
                null,
                null,
                null,
                null,
                isAmountMode()
        );

    }

    @Override
    public boolean isLimitType() {
        final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) orderTypeEditor.getValue();
        final OrderTypeWithFlags orderType = orderTypeHolder != null ? (OrderTypeWithFlags) orderTypeHolder.value() : null;
        return orderType != null && StringUtils.isSame(orderType.getOrderTypeToken(), OrderTypeToken.LIMIT);
    }

    @Override
    public boolean isStopType() {
        final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) orderTypeEditor.getValue();
        final OrderTypeWithFlags orderType = orderTypeHolder != null ? (OrderTypeWithFlags) orderTypeHolder.value() : null;
        return orderType != null && StringUtils.isSame(orderType.getOrderTypeToken(), OrderTypeToken.STOP);
    }

    @Override
    public String orderOrigin() {
        return orderOrigin;
    }

    @Override
    public Record record() {
        return host.getRecord();
    }

    @Override
    public OrderEntryFragment getRecordSource() {
        return host;
    }

    @Override
    public boolean isAmountModeSupported() {
        // Returns the host's order-status mode flag.
        return host.isOrderStatusMode();
    }

    /**
     * Shows the account chooser using the account resolved by TradeAccountManager.
     */
    public final void showAccountSelector(FragmentManager fragmentManager, TradeAccountManager tradeAccountManager) {
        // The account id is taken from the current rules. The snapshot TradeAccountManager
        // resolves for it supplies the account code shown on the sheet and whether the allocation
        // is the default.
        final String totalsAccountId = BackPressResult.toAccountId(getOrderRules());
        final TradeAccountManager.AccountSnapshot tradeAccount = tradeAccountManager.resolveAccount(totalsAccountId);
        Oe2AccountBottomSheetDialogFragment.showIfNeeded(fragmentManager,
                new Oe2AccountBottomSheetDialogFragment.Builder().
                        setAccountName(BackPressResult.toNullableText(getAccountModel())).
                        setAccountCode(BackPressResult.toNullableText(tradeAccount.getAccountValue())).
                        setAllocation(tradeAccount.isDefault()).
                        setExpandable(true).setDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT).setShowAllocation(true),
                accountSelectionListener);
    }

    @Override
    public void lockEditing() {
        // The account editor is also made read-only when editing is locked.
        super.lockEditing();
        accountEditor.setReadOnly(true);
    }
}
