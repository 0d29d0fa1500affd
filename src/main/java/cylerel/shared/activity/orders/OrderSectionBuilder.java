/*
 * Collects the activity, container view, listener, items, selectable flag, screen type and view
 * ids needed to build an order-entry section, and hands them back through getters. Each setter
 * returns the builder, so calls can be chained. Every view id defaults to Integer.MAX_VALUE; for
 * the edit, extra and message ids, OrderEntryFieldSection reads that as "no such view" and leaves
 * the matching view null. The builder stores values as given and does no checking.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class OrderSectionBuilder {
    public Activity activity;
    public OrderEntryPresenter.OrderEntryListener listener;
    public View container;
    public List items;
    public boolean selectable;
    public int focusViewId = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE marks an id that was never set, and consumers compare against it before
     * calling findViewById.
     */
    public int editButtonId = Integer.MAX_VALUE;
    public int extraViewId = Integer.MAX_VALUE;
    public int messageViewId = Integer.MAX_VALUE;
    public int anchorId = Integer.MAX_VALUE;
    public int tooltipViewId = Integer.MAX_VALUE;
    public OrderScreen orderType;

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returning this allows a section to be configured in one expression, e.g. new
     * OrderSectionBuilder().setActivity(a).setContainer(v).setEditButtonId(id).
     */
    public OrderSectionBuilder setActivity(Activity a) {
        this.activity = a;
        return this;
    }

    public OrderEntryPresenter.OrderEntryListener getListener() {
        return listener;
    }

    public OrderSectionBuilder setListener(OrderEntryPresenter.OrderEntryListener listener) {
        this.listener = listener;
        return this;
    }

    public View getContainer() {
        return container;
    }

    public OrderSectionBuilder setContainer(View v) {
        this.container = v;
        return this;
    }

    public OrderSectionBuilder setItems(List items) {
        this.items = items;
        return this;
    }

    public List getItems() {
        return items;
    }

    public OrderSectionBuilder setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public int getFocusViewId() {
        return focusViewId;
    }

    public OrderSectionBuilder setFocusViewId(int id) {
        this.focusViewId = id;
        return this;
    }

    public int getExtraViewId() {
        return extraViewId;
    }

    public OrderSectionBuilder setExtraViewId(int id) {
        this.extraViewId = id;
        return this;
    }

    public int getEditButtonId() {
        return editButtonId;
    }

    public OrderSectionBuilder setEditButtonId(int editButtonId) {
        this.editButtonId = editButtonId;
        return this;
    }

    public int getMessageViewId() {
        return messageViewId;
    }

    public OrderSectionBuilder setMessageViewId(int messageViewId) {
        this.messageViewId = messageViewId;
        return this;
    }

    public int getAnchorId() {
        return anchorId;
    }

    public OrderSectionBuilder setAnchorId(int anchorId) {
        this.anchorId = anchorId;
        return this;
    }

    public int getTooltipViewId() {
        return tooltipViewId;
    }

    public OrderSectionBuilder setTooltipViewId(int tooltipViewId) {
        this.tooltipViewId = tooltipViewId;
        return this;
    }

    public OrderScreen getOrderType() {
        return orderType;
    }

    public OrderSectionBuilder setOrderType(OrderScreen orderType) {
        this.orderType = orderType;
        return this;
    }
}
