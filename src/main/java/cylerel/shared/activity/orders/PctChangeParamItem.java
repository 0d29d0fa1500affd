/*
 * Edits an allocation percentage change as a price-like value. It starts from an empty rules
 * response and ignores rules that arrive later. Its PriceRules are built once and cached with zero
 * and negative values allowed. The field is enabled only when allocation is on and the allocation
 * method is PctChange.
 */
package cylerel.shared.activity.orders;

import account.AllocationMethods;

import control.PriceRules;

import orders.OrderRulesResponse;
import orders.OrderView;

import resources.ViewIds;

public class PctChangeParamItem extends RulesOrderParamItem {
    public PriceRules cachedRules;
    /**
     * The only rules response this item ever uses, handed to the parent once during construction.
     */
    public final OrderRulesResponse rulesResponse2 = OrderRulesResponse.empty();
    public final OrderEntryDataHolder dataHolder;

    public PctChangeParamItem(OrderEntryFragment orderEntry, OrderEntryPresenter.OrderEntryListener orderEntryListener, OrderEntryDataHolder dataHolder) {
        super(dataHolder, orderEntry, null, orderEntry.findViewById(ViewIds.Df),
                ViewIds.E, ViewIds.J1, orderEntryListener, ViewIds.d, ViewIds.e, ViewIds.f, ViewIds.g);
        this.dataHolder = dataHolder;
        // Calls the parent directly because this class's own onRulesReceived does nothing. When
        // the text field exists, that call reaches the overridden getRules and fills the cache
        // here.
        super.onRulesReceived(rulesResponse2);
    }

    @Override
    public void applyOrderValue(Object orderValue) {
        setValueFrom(((OrderView)orderValue).getAllocationPercentage());
    }

    @Override
    public PriceRules getRules() {
        if (cachedRules == null) {
            PriceRules cachedRules = super.getRules();
            // Built from the parent's rules when there are any, otherwise from
            // PriceRules.create().
            this.cachedRules = cachedRules != null ? PriceRules.copyOf(cachedRules) : PriceRules.create();
            this.cachedRules.setAllowZero(true);
            // Zero and negative values are allowed because a percentage change can be 0 or below.
            this.cachedRules.setAllowNegative(true);
        }
        // Once built, the cached rules are returned unchanged on every later call.
        return this.cachedRules;
    }

    @Override
    public void updateEnabled() {
        setEnabled(dataHolder.isAllocationEnabled() && dataHolder.getAllocationMethod() == AllocationMethods.PctChange);
    }

    @Override
    public void onRulesReceived(OrderRulesResponse rulesResponse) {}

    @Override
    public String toString() {
        return "OrderParamItemPctChange[double]";
    }
}
