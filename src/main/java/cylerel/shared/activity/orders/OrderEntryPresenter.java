package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import orders.OrderRulesResponse;
import orders.OrderRulesType;

/**
 * One field of the order ticket (account, quantity, order type, price, time in force, ...): its
 * value, its row on the form (OrderEntryFieldSection) and its state. A user edit makes the field
 * dirty; loading an order or new rules does not overwrite a dirty field. The listener is told of
 * each value the user picks.
 *
 * @param <T> the type of the field's value
 */
public abstract class OrderEntryPresenter<T> {

    /** Told what the user does in an order-ticket field. */
    public interface OrderEntryListener {
        OrderEntryListener EMPTY = new OrderEntryListener() {
        };
        OrderEntryListener DEFAULT = EMPTY;

        default void onValueChanged(OrderEntryPresenter field, Object value) {
        }

        /** A row controller's value (e.g. the order type tabs) changed. */
        default void onValueChanged(BaseOrderEntryController row, Object value) {
        }

        default void onFieldChanged(OrderEntryPresenter field, Object value) {
            onValueChanged(field, value);
        }

        default void onIbotKeyClicked() {
        }

        default void onIbAlgoDetailsClicked() {
        }

        default void onEditPresetClicked() {
        }

        /** The order type list switched between its basic and IB algo modes. */
        default void onDropDownModeSelected(BaseOrderEntryDataHolder.OrderTypeDropDownMode mode) {
        }

        /** The order's conditions JSON changed (the conditions row). */
        default void onConditionsChanged(String oldConditions, String newConditions) {
        }

        default void notifySelected(Object item) {
        }

        default String getPresetName() {
            return null;
        }
    }

    private final OrderSectionBuilder m_builder;
    private final OrderEntryListener m_listener;
    private final OrderEntryFieldSection m_section;
    private T m_value;
    private boolean m_valid = true;
    private boolean m_dirty;
    private boolean m_readOnly;
    private boolean m_sending;
    private boolean m_selected;
    private String m_errorMessage;
    private OrderRulesResponse m_rules;

    public OrderEntryPresenter(OrderSectionBuilder builder) {
        m_builder = builder;
        m_listener = builder.getListener() != null ? builder.getListener() : OrderEntryListener.EMPTY;
        m_section = builder.getContainer() != null ? createEditor(builder) : null;
        if (m_section != null) {
            m_section.initialize();
        }
    }

    /** The form row of this field; a field with its own row layout overrides it. */
    public OrderEntryFieldSection createEditor(OrderSectionBuilder builder) {
        return new OrderEntryFieldSection(this, builder);
    }

    public OrderEntryFieldSection getSection() {
        return m_section;
    }

    public View getContainer() {
        return m_builder.getContainer();
    }

    public Activity getActivity() {
        return m_builder.getActivity();
    }

    public OrderEntryListener getListener() {
        return m_listener;
    }

    public OrderEntryFieldSection.FieldTextHolder getTextHolder() {
        return m_section != null ? m_section.getFieldText() : null;
    }

    // ---- value

    public abstract T parseValue(String value);

    public T getValue() {
        return m_value;
    }

    /** Stores the value, validates it and shows it. */
    public void setValue(T value) {
        m_value = value;
        validate();
        showValue(value);
    }

    @SuppressWarnings("unchecked")
    public void setValueFromObject(Object value) {
        setValue((T) value);
    }

    /** The value the field's view holds now. */
    public T readValue() {
        return getValue();
    }

    /** Puts the value into the field's view. */
    public void showValue(Object value) {
        OrderEntryFieldSection.FieldTextHolder holder = getTextHolder();
        if (holder != null) {
            @SuppressWarnings("unchecked")
            String text = valueToString((T) value);
            holder.textView.setText(text != null ? text : "");
        }
    }

    public String valueToString(T value) {
        return formatValue(value);
    }

    public String formatValue(T value) {
        return value != null ? value.toString() : "";
    }

    /** Text typed into a field, made ready to parse. */
    public static String normalizeInput(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\u2212', '-').replace("\u00a0", "").replace(" ", "").trim();
    }

    public static String normalize(String text) {
        return normalizeInput(text);
    }

    // ---- validity

    public boolean isValidValue(Object value) {
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean isValid(Object value) {
        return isValidValue(value);
    }

    public boolean isValid() {
        return m_valid;
    }

    public void setValid(boolean valid) {
        m_valid = valid;
    }

    public void validate() {
        setValid(isValidValue(getValue()));
    }

    /** A field is ready to send when its value is valid. */
    public boolean isSubmittable() {
        return isValid();
    }

    public String getErrorMessage() {
        return m_errorMessage;
    }

    public void setErrorMessage(String message) {
        m_errorMessage = message;
    }

    /** The text that describes the field's invalid value; null lets the ticket word it. */
    public String getDescription() {
        return null;
    }

    public String getLabel() {
        return getDescription();
    }

    // ---- state

    /** Marks the value as edited by the user (or not) and redraws the field. */
    public void invalidate(boolean dirty) {
        m_dirty = dirty;
        updateView();
    }

    /** The user edited the value, so neither a loaded order nor new rules replace it. */
    public boolean isActive2() {
        return m_dirty;
    }

    /** Same flag as isActive2: the user edited the value. */
    public boolean isDirty() {
        return m_dirty;
    }

    /** Sets the edited flag without redrawing (notifyChanged redraws). */
    public void setDirty(boolean dirty) {
        m_dirty = dirty;
    }

    /** Redraws the field after its state changed. */
    public void notifyChanged() {
        updateView();
    }

    /** The field is shown on the ticket (its row and the sections around it are visible). */
    public boolean isActive() {
        return getContainer() != null && getContainer().isShown();
    }

    public boolean isVisible() {
        View container = getContainer();
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean visible) {
        if (m_section != null) {
            m_section.setContainerVisible(visible);
        }
    }

    /** The field may be shown at all. */
    public boolean isAllowed() {
        return true;
    }

    /** Whether an order loaded with rules of the given type may set this field. */
    public boolean isAllowed(OrderRulesType type) {
        return !isActive2();
    }

    /** Whether rules of the given type carry a value for this field. */
    public boolean isCompatibleWith(OrderRulesType type) {
        return true;
    }

    public void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
        updateEnabledState();
    }

    public boolean isReadOnly() {
        return m_readOnly;
    }

    /** Whether read-only mode locks the field even when it has a single choice. */
    public boolean isLockable() {
        return false;
    }

    public boolean isLocked() {
        return m_readOnly || m_sending;
    }

    public boolean isEditable() {
        return !m_readOnly;
    }

    public void setSending(boolean sending) {
        m_sending = sending;
    }

    public void setSelected(boolean selected) {
        m_selected = selected;
    }

    public boolean isSelected() {
        return m_selected;
    }

    /** The field is drawn bold while selected. */
    public boolean isHighlighted(boolean selected) {
        return selected;
    }

    public void updateEnabledState() {
        if (m_section != null) {
            m_section.setEditEnabled(!isLocked() && isEditable());
        }
    }

    public void updateState() {
        updateEnabledState();
    }

    public void updateView() {
        if (m_section != null) {
            m_section.updateSelected(m_selected);
            m_section.updateVisibility(m_selected, true);
        }
        showValue(getValue());
    }

    public void refresh() {
        updateView();
    }

    /** Back to no value, not edited. */
    public void reset() {
        m_value = null;
        m_dirty = false;
        m_valid = true;
        m_errorMessage = null;
        updateView();
    }

    // ---- order and rules

    /** Takes the field's value from a loaded order. */
    public void applyOrder(Object order) {
    }

    public void applyRules(OrderRulesResponse rules) {
        onRulesUpdated(rules);
        validate();
        updateView();
    }

    public void onRulesUpdated(OrderRulesResponse rules) {
        m_rules = rules;
    }

    public OrderRulesResponse getOrderRules() {
        return m_rules != null ? m_rules : OrderRulesResponse.emptyRules();
    }

    // ---- layout of the row

    public int getFocusViewId() {
        return m_builder.getFocusViewId();
    }

    public boolean hasStartPadding() {
        return false;
    }

    public int getPaddingStart() {
        return 0;
    }

    public boolean hasVerticalPadding() {
        return false;
    }

    public int getVerticalPadding() {
        return 0;
    }
}
