/*
 * Connects the allocation-method field of the order entry screen to a list selector built on
 * OrderListBase. It uses the holder's record source and three fixed view ids. refreshItems selects
 * the allocation method the holder currently has. applyOrder copies the value from an OrderView
 * and accepts either an AllocationMethods value or any value whose text begins with the key
 * character. Text lookups fall back to INVALID through defaultItem, and the display text is the
 * item's display value.
 */
package cylerel.shared.activity.orders;

import account.AllocationMethods;

import android.view.View;

import common.OrderStringUtils;

import cylerel.shared.activity.orders.OrderEntryPresenter.OrderEntryListener;

import java.util.List;

import orders.OrderView;

import resources.ViewIds;

public class AllocationMethodSelector extends OrderListBase
{
    public final OrderEntryDataHolder holder;

    public AllocationMethodSelector(OrderEntryDataHolder holder,
                                    List<?> items, View rootView,
                                    OrderEntryListener listener)
    {
        super(holder.getRecordSource(),
              items, rootView,
              ViewIds.T0, ViewIds.I1, ViewIds.U0,
              listener);
        this.holder = holder;
    }

    @Override
    public void refreshItems()
    {
        setSelectedValue(holder.getAllocationMethod());
    }

    @Override
    public void applyOrder(Object order)
    {
        Object value = ((OrderView)order).getAllocationMethod();
        if (value instanceof AllocationMethods)
        {
            // An AllocationMethods value is used as is. Any other non-null value is looked up by
            // its first character only, so a string starting with 'A' is found by key 'A'. A null
            // value leaves the current selection untouched.
            setValue((AllocationMethods)value);
        } else if (value != null)
        {
            setValue(AllocationMethods.findByKey(value.toString().charAt(0)));
        }
    }

    @Override
    public AllocationMethods defaultItem(String value)
    {
        return AllocationMethods.INVALID;
    }

    @Override
    public AllocationMethods findItemByValue(String key)
    {
        // An empty key yields null with no lookup at all.
        return !OrderStringUtils.isEmpty(key) ? AllocationMethods.findByString(key) : null;
    }

    @Override
    public String getDisplayText(Object item)
    {
        return getMethodDisplay((AllocationMethods)item);
    }

    public String getMethodDisplay(AllocationMethods item)
    {
        // A null item gives null display text, not an empty string.
        String display = null;
        if (item != null)
        {
            display = item.getDisplayValue();
            
        }
        
        return display;
    }
}
