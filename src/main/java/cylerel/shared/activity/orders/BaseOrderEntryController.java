package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.OrderRulesType;

/**
 * Base of an order entry row controller (conditions, one-cancels-another, attached orders, ...):
 * the row's view and activity, the value the row holds, whether the user changed it, and the
 * hooks the order screen calls when the order, its type or its rules change.
 */
public abstract class BaseOrderEntryController {
    private final View m_rowView;
    private final Activity m_activity;
    private Object m_value;
    private boolean m_modified;
    private Runnable m_valueListener;
    /** Who hears of the row's changes on the order screen (nobody by default). */
    protected OrderEntryPresenter.OrderEntryListener listener = OrderEntryPresenter.OrderEntryListener.DEFAULT;

    protected BaseOrderEntryController(View rowView, Activity activity) {
        m_rowView = rowView;
        m_activity = activity;
    }

    protected BaseOrderEntryController(View rowView, Activity activity, OrderEntryPresenter.OrderEntryListener listener) {
        this(rowView, activity);
        if (listener != null) {
            this.listener = listener;
        }
    }

    private View m_controlView;
    private android.widget.TextView m_valueText;
    private boolean m_overnightSupported;

    /**
     * A row found in the parent view: its container (containerId) is the row view, its control
     * (controlId, e.g. a tab layout) the view the user picks with.
     */
    protected BaseOrderEntryController(View parentView, Activity activity, OrderEntryPresenter.OrderEntryListener listener, int controlId, int containerId) {
        this(parentView.findViewById(containerId), activity, listener);
        m_controlView = parentView.findViewById(controlId);
    }

    /** The view the user picks the row's value with. */
    public View getControlView() {
        return m_controlView;
    }

    /** The row's value text (the field_value view of the row), null when the row has none. */
    public android.widget.TextView getValueText() {
        if (m_valueText == null && m_rowView != null) {
            View view = m_rowView.findViewById(resources.ViewIds.field_value);
            m_valueText = view instanceof android.widget.TextView ? (android.widget.TextView) view : null;
        }
        return m_valueText;
    }

    public OrderEntryPresenter.OrderEntryListener getListener() {
        return listener;
    }

    /** Takes the row's value from an item (rows that read it from an order override this). */
    public void applyItem(Object item) {
        setValue(item);
    }

    /** The row's item with this name; rows without named items have none. */
    public Object findByName(String name) {
        return null;
    }

    /** The order type the row holds, if its value is one. */
    public orders.OrderTypeWithFlags getSelectedOrderType() {
        Object value = m_value;
        return value instanceof orders.OrderTypeWithFlags ? (orders.OrderTypeWithFlags) value : null;
    }

    /** The size of the row's tab texts (rows with tabs say it). */
    public int getTabTextColor() {
        return 0;
    }

    /** Enables the row's control and value text. */
    public void updateEnabled(boolean enabled) {
        if (m_controlView != null) {
            m_controlView.setEnabled(enabled);
        }
        if (getValueText() != null) {
            getValueText().setEnabled(enabled);
        }
    }

    /** Re-reads what the row shows from the order's data (on refresh). */
    public void refreshFromData() {
    }

    /** Whether the order may trade overnight (the row redraws for it). */
    public void setOvernightSupported(boolean supported) {
        m_overnightSupported = supported;
        refreshRows();
    }

    public boolean isOvernightSupported() {
        return m_overnightSupported;
    }

    public View rowView() {
        return m_rowView;
    }

    public Activity activity() {
        return m_activity;
    }

    public Object getValue() {
        return m_value;
    }

    /** Takes a new value and tells the listener. */
    public void setValue(Object value) {
        m_value = value;
        notifyValueChanged();
    }

    /** Who hears of the row's value changes (the order screen). */
    public void setValueListener(Runnable listener) {
        m_valueListener = listener;
    }

    protected void notifyValueChanged() {
        Runnable listener = m_valueListener;
        if (listener != null) {
            listener.run();
        }
    }

    /** Marks the row as changed (or not) by the user. */
    public void markModified(boolean modified) {
        m_modified = modified;
    }

    public boolean isModified() {
        return m_modified;
    }

    /** The order conditions JSON the row holds; only the conditions row has one. */
    public String getConditionsJson() {
        return null;
    }

    /** True on the order entry screen, false where the order is only shown (preview). */
    public boolean isOrderEntryMode() {
        return true;
    }

    /** A row that is only shown cannot be edited. */
    public boolean isReadOnly() {
        return !isOrderEntryMode();
    }

    /** Whether the row stays visible while it holds no value. */
    public boolean isVisibleWhenEmpty() {
        return false;
    }

    /** Shows the row when forced, when it holds a value or when it stays visible while empty; else hides it. */
    public void applyVisibility(boolean forceVisible) {
        if (m_rowView != null) {
            boolean visible = forceVisible || !accepts(m_value) || isVisibleWhenEmpty();
            m_rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the value counts as empty for the row (no value at all by default). */
    public boolean accepts(Object value) {
        return value == null;
    }

    /** The row's value as text. */
    public String getDisplayText() {
        return getDisplayText(m_value);
    }

    /** A value of the row as text. */
    public String getDisplayText(Object value) {
        return value == null ? null : value.toString();
    }

    /** Redraws the row's content. */
    public void refreshRows() {
    }

    /** The order changed: redraw. */
    public void onUpdate(Object data) {
        refresh();
    }

    public void refresh() {
        refreshFromData();
        refreshRows();
    }

    /** The order type changed (the new order view). */
    public void onOrderTypeChanged(Object orderView) {
    }

    /** Whether new order rules of this kind concern the row. */
    public boolean supportsRuleType(OrderRulesType type) {
        return false;
    }
}
