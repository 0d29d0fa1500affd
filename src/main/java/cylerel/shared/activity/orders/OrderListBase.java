package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import orders.CodeNamePair;
import orders.OrderRulesResponse;
import orders.OrderView;

import util.StringUtils;

import utils.OrderPredicate;

/**
 * An order-ticket field whose value is one item of a list (order type, time in force, allocation
 * method, ...), chosen in a drop-down. The row holds a label view, the view the chosen item is shown
 * in and an info sign (the three view ids); the drop-down is a SpinnerBase presenter (createPresenter)
 * over a ListState (createState) with the items in a SpinnerAdapter (createAdapter). A pick in the
 * drop-down is the user's: it marks the field edited and tells the listener.
 */
public abstract class OrderListBase extends OrderEntryPresenter {

    /** The row's info sign; a tap on it runs the given listener. */
    public static class InfoButton {
        private final View m_view;

        public InfoButton(View view) {
            m_view = view;
        }

        public void setClickListener(View.OnClickListener listener) {
            if (m_view != null) {
                m_view.setOnClickListener(listener);
            }
        }
    }

    private final List m_items;
    private final int m_labelId;
    private final int m_valueId;
    private final int m_infoId;
    private SpinnerBase m_presenter;
    private SpinnerBase.SpinnerAdapter m_adapter;
    private Object m_selectedItem;
    private OrderPredicate m_itemFilter;
    private boolean m_selectable = true;
    private boolean m_changing;

    @SuppressWarnings("unchecked")
    public OrderListBase(OrderScreen host, List<?> items, View rootView, int labelId, int valueId, int infoId,
                         OrderEntryListener listener) {
        super(new OrderSectionBuilder().setActivity(host.getActivity()).setContainer(rootView).setListener(listener)
                .setOrderType(host));
        m_items = items != null ? new ArrayList(items) : new ArrayList();
        m_labelId = labelId;
        m_valueId = valueId;
        m_infoId = infoId;
        findViews();
        initViews();
    }

    /**
     * Builds the drop-down (state, presenter, adapter) on first use, once the field and its subclass
     * are fully built (a subclass's hooks may read its own fields); the first redraw of the field
     * (updateView, e.g. on its rules) builds it at the latest.
     */
    private void ensureDropDown() {
        if (m_presenter == null) {
            m_presenter = createPresenter(createState(getSection()));
            m_adapter = createAdapter(getActivity(), m_items, m_presenter);
            m_presenter.onInit();
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        getPresenter().refreshView();
    }

    // ---- the parts of the field

    public View getRootView() {
        return getContainer();
    }

    /** Finds the row's own views (called while the field is built). */
    public void findViews() {
    }

    /** Sets up the row's views (called while the field is built, after findViews). */
    public void initViews() {
        TextView label = getLabelView();
        if (label != null && getDescription() != null) {
            label.setText(getDescription());
        }
    }

    public TextView getLabelView() {
        return textViewOf(m_labelId);
    }

    /** The row's title: the second of its view ids (a time in force mirrors its drop-down text there). */
    public TextView getTitleView() {
        return textViewOf(m_valueId);
    }

    public int getValueViewId() {
        return m_valueId;
    }

    public TextView getValueView() {
        return textViewOf(getValueViewId());
    }

    /** The view the drop-down shows the chosen item in (ListState.getTextView); the value view by default. */
    public int getLayoutResId() {
        return getValueViewId();
    }

    public InfoButton getInfoButton() {
        return new InfoButton(getRootView() != null ? getRootView().findViewById(m_infoId) : null);
    }

    private TextView textViewOf(int id) {
        View view = getRootView() != null ? getRootView().findViewById(id) : null;
        return view instanceof TextView ? (TextView) view : null;
    }

    public ListState createState(OrderEntryFieldSection section) {
        return new ListState(section);
    }

    public SpinnerBase createPresenter(ListState state) {
        return new ListPresenter(state);
    }

    public SpinnerBase.SpinnerAdapter createAdapter(Activity activity, List items, SpinnerBase presenter) {
        return new SpinnerBase.SpinnerAdapter(activity, android.R.layout.simple_list_item_1, items, presenter);
    }

    public SpinnerBase getPresenter() {
        ensureDropDown();
        return m_presenter;
    }

    /** The drop-down itself (its list redraws on notifyChanged). */
    public SpinnerBase getPopup() {
        return getPresenter();
    }

    public SpinnerBase.SpinnerAdapter getAdapter() {
        ensureDropDown();
        return m_adapter;
    }

    // ---- items

    /** The field's items, in the order the drop-down shows them (the adapter's own list). */
    public List getItems() {
        return m_items;
    }

    /** Order the items are kept in; null keeps them as given. */
    public Comparator getComparator() {
        return null;
    }

    /** Takes a new list of items (sorted by getComparator) and redraws the drop-down. */
    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        m_items.clear();
        if (items != null) {
            m_items.addAll(items);
        }
        Comparator comparator = getComparator();
        if (comparator != null) {
            Collections.sort(m_items, comparator);
        }
        invalidateList();
    }

    public boolean containsChoice(Object choice) {
        return m_items.contains(choice);
    }

    /** Whether the item may be chosen: an item the item filter (if any) accepts. */
    public boolean isSelectable(Object item) {
        return item != null && (m_itemFilter == null || m_itemFilter.accept(item));
    }

    /** Items the filter does not accept stay in the list but cannot be chosen. */
    public void setItemFilter(OrderPredicate filter) {
        m_itemFilter = filter;
        notifyAdapterChanged();
    }

    /** Whether the value is a valid choice: one of the items (any value while the list is empty); no value is none. */
    public boolean isValidChoice(Object choice) {
        return m_items.isEmpty() || choice != null && containsChoice(choice);
    }

    /** A valid choice the list supports. */
    @Override
    public boolean isValidValue(Object value) {
        return isValidChoice(value) && !isValueUnsupported();
    }

    /** The value is one the order cannot be sent with (none by default). */
    public boolean isValueUnsupported() {
        return false;
    }

    /** The value is allowed with a restriction the warning text explains (none by default). */
    public boolean isValueRestricted() {
        return false;
    }

    /** The warning the row shows about its value; null for none. */
    public String getWarningText() {
        return null;
    }

    /** The list's "none" item (a value meaning nothing is chosen); null when the list has none. */
    public CodeNamePair getNoneItem() {
        return null;
    }

    /** A value other than nothing or the none item is chosen. */
    public boolean isValueSet() {
        Object value = getValue();
        return value != null && !value.equals(getNoneItem());
    }

    /** The list changed: the drop-down redraws. */
    public void notifyAdapterChanged() {
        getAdapter().notifyDataSetChanged();
    }

    public void invalidateList() {
        notifyAdapterChanged();
        getPresenter().refreshView();
    }

    /** The items follow the rules (called on new rules); the list redraws by default. */
    public void refreshItems() {
        invalidateList();
    }

    @Override
    public void onRulesUpdated(OrderRulesResponse rules) {
        super.onRulesUpdated(rules);
        refreshItems();
    }

    public OrderRulesResponse getRulesResponse() {
        return getOrderRules();
    }

    // ---- item texts and lookups

    public String getLabel(Object item) {
        return item != null ? String.valueOf(item) : "";
    }

    /** The text the drop-down shows for an item. */
    public String getDisplayText(Object item) {
        return getLabel(item);
    }

    @Override
    public String formatValue(Object value) {
        return getDisplayText(value);
    }

    /** The item whose text is the given one (ignoring case); null when none is. */
    public Object findItemByValue(String text) {
        for (Object item : m_items) {
            if (StringUtils.isNotEmpty(text) && text.equalsIgnoreCase(getDisplayText(item))) {
                return item;
            }
        }
        return null;
    }

    public Object findItem(String text) {
        return findItemByValue(text);
    }

    /** An item made from typed text; a list that takes only its own items makes none. */
    public Object createItem(String text) {
        return null;
    }

    public boolean isTextInputAllowed() {
        return true;
    }

    /** The item for a text nothing matches: the first item, none for an empty list. */
    public Object defaultItem(String value) {
        return m_items.isEmpty() ? null : m_items.get(0);
    }

    public Object getDefaultValue() {
        return defaultItem(null);
    }

    /** A typed text: the item it names, else a new item when typing is allowed, else the default. */
    @Override
    public Object parseValue(String value) {
        Object item = findItemByValue(value);
        if (item == null && isTextInputAllowed()) {
            item = createItem(value);
        }
        return item != null ? item : defaultItem(value);
    }

    // ---- selection

    public Object getSelectedValue() {
        return getValue();
    }

    public Object getSelectedItem() {
        return m_selectedItem;
    }

    /** Marks the item in the list (null: none marked) without changing the value. */
    public void setSelectedItem(Object item) {
        m_selectedItem = item;
        notifyAdapterChanged();
    }

    /** Makes the item the value; a change is reported through onValueChanged(old, new). */
    public void selectItem(Object item) {
        Object old = getValue();
        m_selectedItem = item;
        setValue(item);
        if (!m_changing) {
            getPresenter().refreshView();
        }
        onValueChanged(old, item);
    }

    public void setSelectedValue(Object value) {
        selectItem(value);
    }

    public void selectDefault() {
        selectItem(getDefaultValue());
    }

    /** The user picked the item in the drop-down. */
    public void onItemPicked(Object item) {
        if (isSelectable(item)) {
            setUserAction(true);
            selectItem(item);
        }
    }

    /** A change the user made marks the field edited. */
    public void setUserAction(boolean userAction) {
        setDirty(userAction);
    }

    /**
     * Starts a change made in several steps: the drop-down redraws once, at the end of the outermost
     * change. Returns whether a change was already going on (hand it to endChange).
     */
    public boolean beginChange() {
        boolean wasChanging = m_changing;
        m_changing = true;
        return wasChanging;
    }

    public void endChange(boolean wasChanging) {
        m_changing = wasChanging;
        if (!wasChanging) {
            getPresenter().refreshView();
        }
    }

    /** The value changed from old to new: the listener is told when they differ. */
    public void onValueChanged(Object oldValue, Object newValue) {
        if (!StringUtils.areEqual(oldValue, newValue)) {
            fireValueChanged(oldValue, newValue);
        }
    }

    public void fireValueChanged(Object oldValue, Object newValue) {
        getListener().onValueChanged(this, newValue);
    }

    /** The shown value changed: the field checks it again. */
    public void onValueChanged() {
        validate();
    }

    // ---- order and state

    /**
     * Takes the field's value from a loaded order (loadFromOrder): an order's own value for the field,
     * else its original one (getValueFromOrder, getOriginalValueFromOrder).
     */
    @Override
    public void applyOrder(Object order) {
        if (order instanceof OrderView) {
            Object value = getValueFromOrder((OrderView) order);
            loadFromOrder(value != null ? value : getOriginalValueFromOrder((OrderView) order));
        } else {
            loadFromOrder(order);
        }
    }

    /** The order's value for this field (none by default: a list takes the order itself). */
    public Object getValueFromOrder(OrderView order) {
        return null;
    }

    /** The value the order had before it was modified (none by default). */
    public Object getOriginalValueFromOrder(OrderView order) {
        return null;
    }

    /** The order's value: one of the items, or the item named by its text. */
    public void loadFromOrder(Object value) {
        setValue(containsChoice(value) ? value : findItemByValue(value != null ? value.toString() : null));
        getPresenter().refreshView();
    }

    public String getPresetName() {
        return getListener().getPresetName();
    }

    /** A list in its own row; a list shown inside another panel says so. */
    public boolean isEmbedded() {
        return false;
    }

    public boolean isEnabled() {
        return !isInactive();
    }

    /** The list takes no input: locked, not editable, fixed, or not selectable now. */
    public boolean isInactive() {
        return isLocked() || !isEditable() || isFixed() || !m_selectable;
    }

    /** The value is fixed (by the rules or the order); the user may change it by default. */
    public boolean isFixed() {
        return false;
    }

    /** Whether the user may open the list now. */
    public void setSelectable(boolean selectable) {
        m_selectable = selectable;
        updateEnabledState();
    }

    /** The ticket's compact layout (the full layout by default). */
    public boolean isCompact() {
        return false;
    }

    /** The row shows only its value, without its label (as in the compact layout by default). */
    public boolean isCollapsed() {
        return isCompact();
    }

    /** The row is not shown in the ticket's current stage (shown by default). */
    public boolean isHiddenInStage() {
        return false;
    }

    @Override
    public void updateEnabledState() {
        super.updateEnabledState();
        if (m_presenter != null) {
            m_presenter.onEnabledChanged(isEnabled());
        }
    }

    /**
     * Lays the row out again: it is shown unless hidden in this stage, its label only while not
     * collapsed, and its warning as the row's message; the drop-down redraws when forced or shown.
     */
    public void updateLayout(boolean force) {
        setVisible(!isHiddenInStage());
        TextView label = getLabelView();
        if (label != null) {
            label.setVisibility(isCollapsed() ? View.GONE : View.VISIBLE);
        }
        if (getSection() != null) {
            getSection().setMessage(getWarningText());
        }
        if (force || isVisible()) {
            getPresenter().refreshView();
            if (getRootView() != null) {
                getRootView().requestLayout();
            }
        }
    }

    /** Opens the row's info popup (the section's tooltip) at the value view. */
    public void showInfo() {
        OrderEntryFieldSection section = getSection();
        if (section != null && section.getTooltip() != null) {
            section.getTooltip().clickListener.onClick(getValueView());
        }
    }
}
