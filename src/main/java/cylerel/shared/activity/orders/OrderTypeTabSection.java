/*
 * Shows the allowed order types as tabs in a TabLayout, and keeps orderTypes in tab order so that
 * a tab position indexes the list. updateTabs filters a candidate list down to limit and market
 * types, plus an optional predicate, and rebuilds the tabs only when the set changed. All
 * selection goes through selectOrderType, which stores the value in the base controller, selects
 * the matching tab and falls back to the limit type when the requested one is missing. applyItem
 * switches tab events off around its selection so the listener is not notified, while a user's tab
 * tap notifies both the data holder and the listener.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import cylerel.shared.ui.table.RowFilter;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;
import orders.OrderView;

import resources.DimenResIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.ArrayUtils;
import utils.LogUtils;
import utils.OrderPredicate;

/**
 * Order type section.
 * Order types are shown as tabs for Simplified Order Entry forms.
 */
public class OrderTypeTabSection extends BaseOrderEntryController {

    /**
     * Mirrors the tab order: entry i is the type shown by tab i.
     */
    public final List<OrderTypeWithFlags> orderTypes = new ArrayList<>();
    public final OrderEntryDataHolder dataHolder;
    public final TabLayout tabLayout;

    /**
     * The fallback used by selectOrderType. It takes effect only if a limit entry is in
     * orderTypes.
     */
    public static final OrderTypeWithFlags DEFAULT_ORDER_TYPE = new OrderTypeWithFlags(OrderTypeToken.LIMIT.getCode());
    public final OrderTypeTabListener tabListener = new OrderTypeTabListener();
    public OrderPredicate listFilter;
    /**
     * The first filter in updateTabs keeps only limit and market entries; a null entry or token is
     * dropped.
     */
    public final RowFilter typeFilter = new RowFilter() {
        @Override
        public boolean accept(Object o) {
            return isLimitOrMarket((OrderTypeWithFlags) o);
        }

        public boolean isLimitOrMarket(OrderTypeWithFlags orderTypeWithFlags) {
            OrderTypeToken orderType = orderTypeWithFlags != null ? orderTypeWithFlags.getOrderTypeToken() : null;
            return StringUtils.equal(orderType, OrderTypeToken.LIMIT)
                    || StringUtils.equal(orderType, OrderTypeToken.MARKET);
        }

    };

    public OrderTypeTabSection(OrderEntryDataHolder dataHolder, View parentView, Activity activity, OrderEntryPresenter.OrderEntryListener t) {
        super(parentView, activity, t, ViewIds.order_type_tabs, ViewIds.order_type_container);
        this.dataHolder = dataHolder;
        tabLayout = (TabLayout) getControlView();
        tabLayout.addOnTabSelectedListener(tabListener);
    }

    public class OrderTypeTabListener implements TabLayout.OnTabSelectedListener {

        /**
         * While this is false, onTabSelected returns at once, so a tab select made by code is not
         * reported as a user action.
         */
        public boolean enabled = true;

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (!enabled) return;
            dataHolder.onUserAction();
            final int position = tab.getPosition();
            // A position past the end of the list yields null, which isDefault then checks.
            final OrderTypeWithFlags selection = position < orderTypes.size() ?
                    orderTypes.get(position) : null;
            if (!OrderTypeWithFlags.isDefault(selection)) {
                OrderTypeTabSection.this.selectOrderType(selection);
                OrderTypeTabSection.this.getListener().onValueChanged(OrderTypeTabSection.this, selection);
            } else {
                LogUtils.logError(String.format("SimplifiedOrderType.onTabReselected: wrong position=%s, data=%s",
                        position, orderTypes));
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

        public void enableEvents() {
            this.enabled = true;
        }

        public void disableEvents() {
            this.enabled = false;
        }
    }

    @Override
    public void applyItem(Object item) {
        // Events are off so that selecting the tab below triggers neither onUserAction nor the
        // listener; they are switched back on at the end.
        tabListener.disableEvents();
        Object controlValue = ((OrderView) item).getOrderType();
        // The order's type may be an OrderTypeWithFlags, a bare token (wrapped into a new
        // OrderTypeWithFlags from its code before lookup), or any other object, which is matched
        // by its string against tab codes and descriptions.
        if (controlValue instanceof OrderTypeWithFlags) {
            selectOrderType(OrderTypeDropDown.findInList((OrderTypeWithFlags) controlValue, orderTypes));

        } else if (controlValue instanceof OrderTypeToken) {
            OrderTypeToken orderType = (OrderTypeToken) controlValue;
            selectOrderType(OrderTypeDropDown.findInList(OrderTypeToken.isEmpty(orderType)
                    ? null : new OrderTypeWithFlags(orderType.getCode()), orderTypes));

        } else {
            OrderTypeWithFlags result = controlValue == null || StringUtils.isEmpty(controlValue.toString())
                    ? null : findByName(controlValue.toString());
            // A result that isDefault accepts becomes null. With null, selectOrderType falls back
            // to the limit type, and the raw value's text is written into the value text.
            result = OrderTypeWithFlags.isDefault(result) ? null : result;
            selectOrderType(result);
            if (result == null) {
                getValueText().setText(controlValue == null ? "" : controlValue.toString());
            }
        }

        tabListener.enableEvents();
    }

    public void setListFilter(OrderPredicate filter) {
        listFilter = filter;
    }

    @Override
    public OrderTypeWithFlags findByName(String name) {
        for (OrderTypeWithFlags orderType : orderTypes) {
            OrderTypeToken token = orderType.getOrderTypeToken();
            // Matches either the token code or its description. A miss returns a new entry with
            // the EMPTY token code, not null.
            if (StringUtils.equalStrings(token.getCode(), name) || StringUtils.equalStrings(token.getDescription(), name)) {
                return orderType;
            }
        }
        return new OrderTypeWithFlags(OrderTypeToken.EMPTY.getCode());
    }

    public String getTabTitle(OrderTypeWithFlags value) {
        return value != null ? value.getOrderTypeToken().getDescription() : "";
    }

    /**
     * Returns the order type corresponding to the current component value.
     */
    @Override
    public OrderTypeWithFlags getSelectedOrderType() {
        return (OrderTypeWithFlags) getValue();
    }

    public void updateTabs(List<OrderTypeWithFlags> tabList) {
        // A null argument means the current list is filtered again.
        if (tabList == null) {
            tabList = orderTypes;
        }

        tabList = BaseUIUtil.filterRows(tabList, typeFilter);

        if (listFilter != null) {
            tabList = BaseUIUtil.filterList(tabList, listFilter);
        }

        // An empty filtered list clears the tabs, unless they are already empty.
        if (LogUtils.isEmpty(tabList)) {
            if (LogUtils.isEmpty(orderTypes)) {
                return; // no update required
            }
            orderTypes.clear();
        } else {
            // When the same items are already present (compared with orderTypeComparator), the
            // tabs are left untouched and the current selection survives.
            if (ArrayUtils.sameItems(orderTypes, tabList, OrderTypeDropDown.orderTypeComparator)) {
                return; // no update required
            }
            orderTypes.clear();
            orderTypes.addAll(tabList);
        }
        tabLayout.removeAllTabs();
        for (int i=0; i < orderTypes.size(); i++) {
            OrderTypeWithFlags orderType = orderTypes.get(i);
            String code = orderType != null ? orderType.getOrderTypeToken().getDescription() : null;
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(code + " " + ResourceStrings.getString(StringIds.order_type_suffix));
            // Each tab is added without being selected, so after a rebuild no tab is selected
            // until selectOrderType runs.
            tabLayout.addTab(tab, false);
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The code treats child 0 of the TabLayout as the strip that holds one view per tab,
            // and gives each tab a 50-pixel right margin.
            ViewGroup tabView = (ViewGroup) tabLayout.getChildAt(0);
            View tab = tabView.getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            layoutParams.setMargins(0, 0, 50, 0);
            tab.requestLayout();
        }
    }

    public void selectOrderType(OrderTypeWithFlags orderType) {
        // Lookup uses equals of OrderTypeWithFlags, so the requested entry must match an entry in
        // the list.
        int selectedTabIndex = orderTypes.indexOf(orderType);
        if (selectedTabIndex < 0) {
            LogUtils.logWarning( String.format("SimplifiedOrderType.setValue: failed to select %s, using %s", orderType, DEFAULT_ORDER_TYPE));
            // fall back to default
            selectedTabIndex = orderTypes.indexOf(DEFAULT_ORDER_TYPE);
        }
        // If neither the requested type nor the limit type is present, no tab is selected and the
        // stored value is left as it was.
        if (selectedTabIndex >= 0) {
            super.setValue(orderTypes.get(selectedTabIndex));
            tabLayout.getTabAt(selectedTabIndex).select();
        }
        // The argument is true when the section is read-only, has no tabs or has a single tab; the
        // override below also forces true in the last two cases, whatever the caller passes.
        updateEnabled(isReadOnly() || LogUtils.isEmpty(orderTypes) || orderTypes.size() == 1);
    }

    @Override
    public int getTabTextColor() {
        return ResourceStrings.getDimensionPixelSize(DimenResIds.order_type_tab);
    }

    @Override
    public String getDisplayText(Object data) {
        return getTabTitle((OrderTypeWithFlags) data);
    }

    @Override
    public void updateEnabled(boolean enabled) {
        super.updateEnabled(enabled || LogUtils.isEmpty(orderTypes) || orderTypes.size() == 1);
    }

    @Override
    public void refreshFromData() {
        // Only overnight support is refreshed from the data holder.
        setOvernightSupported(dataHolder.isOvernightSupported());
    }

    @Override
    public void setValue(Object value) {
        // A null value goes to the limit fallback; a value of any other type fails the cast.
        selectOrderType((OrderTypeWithFlags) value);
    }

}
