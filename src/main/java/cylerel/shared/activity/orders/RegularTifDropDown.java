/*
 * Time-in-force selector for the regular order entry screen. It reads the current order type,
 * stage, new-order state and TIF flags from the shared OrderEntryDataHolder. A TIF counts as valid
 * when the base selector accepts it and its own list of order types allows the current type;
 * getWarningText explains a mismatch. For new market orders, applyForcedTif selects the TIF named
 * by the order presets and fires the change inside a beginChange and endChange pair.
 */
package cylerel.shared.activity.orders;

import android.view.View;

import common.OrderStringUtils;

import java.util.ArrayList;
import java.util.List;

import orders.CodeNamePair;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderSpec;
import orders.OrderTypeToken;
import orders.OrderView;
import orders.TimeInForce;

import res.StringIds;

import strings.ResourceStrings;

import utils.LogUtils;

public class RegularTifDropDown extends TimeInForceSelector {
    public final OrderEntryDataHolder dataHolder;

    public RegularTifDropDown(OrderEntryDataHolder dataHolder, OrderScreen host, ArrayList specs,
            View view, OrderEntryPresenter.OrderEntryListener changeNotifier) {
        super(host, specs, view, changeNotifier, "OE regular TIF");
        this.dataHolder = dataHolder;
        // Filters the offered items by the data holder's order type.
        setItemFilter(new OrderTypeFilter(dataHolder));
    }

    public static boolean isTokenAllowed(List tokens, OrderTypeToken token) {
        // An empty or null list of order types means the TIF allows every type.
        return LogUtils.isEmpty(tokens) || tokens.contains(token);
    }

    @Override
    public boolean isTextInputAllowed() {
        return false;
    }

    @Override
    public boolean isValidChoice(Object object) {
        return isValidTif((OrderSpec)object);
    }

    public boolean isValidTif(OrderSpec tif) {
        List orderTypes = tif != null ? tif.getOrderTypes() : null;
        // Valid when the base check passes and the type is allowed, or when the order is not new
        // and the spec is not MATCH. For example, an existing order accepts any non-MATCH TIF even
        // when its type list excludes the current type.
        return super.isValidChoice(tif) && isTokenAllowed(orderTypes, this.dataHolder.getOrderTypeOrDefault()) ||
                !OrderSpec.isSpecMatch(tif) && !this.dataHolder.isNewOrder();
    }

    @Override
    public boolean isInactive() {
        return super.isInactive() || isReadOnly();
    }

    @Override
    public boolean isFixed() {
        return this.dataHolder.isTifFixed();
    }

    @Override
    public boolean isCollapsed() {
        return isCompact();
    }

    @Override
    public boolean isValueRestricted() {
        return this.dataHolder.isTifRestricted(this.dataHolder.getCurrentOrderType(), (OrderSpec) getSelectedValue());
    }

    @Override
    public boolean isValueUnsupported() {
        return this.dataHolder.isTifUnsupported(this.dataHolder.getCurrentOrderType(), (OrderSpec) getSelectedValue());
    }

    @Override
    public boolean isHiddenInStage() {
        // Shown only at stage 1 and only when not compact.
        return isCompact() || this.dataHolder.getStage() != 1;
    }


    @Override
    public String getWarningText() {
        final OrderSpec selection = (OrderSpec) getSelectedValue();
        TimeInForce specExchangeString = selection != null ? selection.getExchangeKey() : null;
        List tifOrderTypes = selection != null ? selection.getOrderTypes() : null;
        OrderTypeToken orderType = this.dataHolder.getOrderTypeOrDefault();
        // Warns only when the selected TIF has an exchange key and its type list excludes the
        // current order type; otherwise returns null.
        if (specExchangeString != null && !isTokenAllowed(tifOrderTypes, orderType)) {
            return ResourceStrings.format(StringIds.Kn, specExchangeString.getDescription(), specExchangeString.getCode(), orderType.getDisplayName(), orderType.getCode());
        }
        return null;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Selectable only outside advanced mode; when overnight is supported, only until a value
        // is set.
        setSelectable(!this.dataHolder.isAdvanced() && (!this.dataHolder.isOvernightSupported() || !isValueSet()));
    }

    public void applyForcedTif() {
        // Existing orders keep their TIF.
        if (!this.dataHolder.isNewOrder()) {
            return;
        }
        OrderSpec forcedTif = getForcedTif(getOrderRules(), getItems(), this.dataHolder.isNewOrder(),
                this.dataHolder.getOrderTypeOrDefault());
        if (forcedTif != null) {
            OrderSpec oldTif = (OrderSpec) getSelectedValue();
            setValue(forcedTif);
            updateView();
            // The flag from beginChange is handed back to endChange around the change event.
            boolean changing = beginChange();
            fireValueChanged(oldTif, (OrderSpec) getSelectedValue());
            endChange(changing);
        }
    }

    @Override
    public void onValueChanged(Object oldSpec, Object newSpec) {
        onTifSelected((OrderSpec)oldSpec, (OrderSpec)newSpec);
    }

    public void onTifSelected(OrderSpec oldSpec, OrderSpec newSpec) {
        // Equal values raise no event.
        if (!OrderStringUtils.isEqual(oldSpec, newSpec)) {
            fireValueChanged(oldSpec, newSpec);
        }
    }

    @Override
    public Object getValueFromOrder(OrderView sharable) {
        // The current and the original value are both the order's TIF code.
        return sharable.getTifCode();
    }

    @Override
    public Object getOriginalValueFromOrder(OrderView sharable) {
        return sharable.getTifCode();
    }

    /**
     * Find the TIF forced by the order presets for the current order type
     *
     * @param rulesResponse      order rules response
     * @param timeInForceSpecs   available TIF specs
     * @param isNewOrder         true for new order
     * @param selectedOrderToken current Order Type
     * @return time in force that has to be selected
     */
    public static OrderSpec getForcedTif(OrderRulesResponse rulesResponse,
        List timeInForceSpecs, boolean isNewOrder,
        OrderTypeToken selectedOrderToken) {
        OrderSpec forceSelectedTif = null;

        // Only new market orders whose presets name a market TIF can get a forced TIF; in every
        // other case the result is null.
        if (isNewOrder && OrderTypeToken.MARKET == selectedOrderToken) {
            // should force some particular TIF?
            OrderPresets op = rulesResponse != null ? rulesResponse.getOrderPresets() : null;
            String presetTif = op != null ? op.getMktTif() : null;

            if (OrderStringUtils.isNotEmpty(presetTif)) {
                LogUtils.logInfo("MainOrderTif.getForceSelectedTif:" + presetTif);
                // The preset code is first looked up among the offered TIF specs.
                forceSelectedTif = (OrderSpec) OrderUtils.findParamValueHolder(timeInForceSpecs, presetTif).getValue();
                // a MATCH spec is looked up again among all TIFs of the rules
                if (OrderSpec.isSpecMatch(forceSelectedTif)) {
                    forceSelectedTif = (OrderSpec) OrderUtils.findParamValueHolder(
                            rulesResponse != null ? rulesResponse.getParamValueHolders() : null, presetTif).getValue();
                }
            }
        }
        return forceSelectedTif;
    }

    @Override
    public CodeNamePair getNoneItem() {
        return BaseOrderEntryDataHolder.ROW_0;
    }
}
