package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import orders.CodeNamePair;
import orders.OrderRulesResponse;

/**
 * A numeric field of the order ticket (a price or the size): an OrderEntryPresenter over a value
 * the user types. A typed value becomes the field's value when it is committed (commitText); the
 * change is then reported to the touch listener as a keyboard edit (order entry telemetry counts
 * how the price and size were changed).
 *
 * <p>The order-entry parameter rows (prices, quantity, algo fields) build the field from their row
 * view instead: an input field, a label, step-down / step-up buttons, a reset button and a picker
 * button, each found by its id in the row (Integer.MAX_VALUE or an id the row lacks: no such
 * view). The buttons call the row's hooks (applyStep, resetToZero, showPicker), what the user
 * typed is applied when the input is done or loses focus (applyText), and a value the user gives
 * (applyValue) marks the field edited and tells the listener.
 *
 * @param <T> the type of the field's value
 */
public abstract class BaseOrderParamItem<T> extends OrderEntryPresenter<T> {

    /** How the user changed the field's value. */
    public interface TouchListener {
        void onKeyboard();

        void onDropdown();

        void onSpinner();
    }

    private TouchListener m_touchListener;

    /** The screen the row is on. */
    public final Activity activity;

    private OrderEntryDataHolder m_dataHolder;
    private View m_mainView;
    private int m_fieldId = Integer.MAX_VALUE;
    private TextView m_textField;
    private TextView m_label;
    private View m_decrement;
    private View m_increment;
    private View m_reset;
    private View m_picker;
    private T m_value;
    private T m_initialValue;
    private boolean m_enabled = true;
    private boolean m_cleared;
    private boolean m_collapsed;
    private boolean m_useTextEditor;
    private Dialog m_dialog;
    /** The text the row last put into its input. */
    private String m_shownText;

    public BaseOrderParamItem(OrderSectionBuilder builder) {
        super(builder);
        activity = builder.getActivity();
    }

    /**
     * A parameter row: the data holder of the order, the screen, the form's list of text fields
     * (the row's input is added to it; may be null), the row view and the ids of its input, label,
     * step-down, step-up, reset and picker views.
     */
    @SuppressWarnings("unchecked")
    public BaseOrderParamItem(OrderEntryDataHolder dataHolder, Activity activity, List fields, View mainView, int fieldId, int labelId,
            int decrementId, int incrementId, int resetId, int pickerId, OrderEntryListener listener) {
        super(new OrderSectionBuilder().setActivity(activity).setContainer(mainView).setListener(listener));
        this.activity = activity;
        m_dataHolder = dataHolder;
        m_mainView = mainView;
        m_fieldId = fieldId;
        View field = find(getFieldViewId());
        m_textField = field instanceof TextView ? (TextView) field : null;
        View label = find(labelId);
        m_label = label instanceof TextView ? (TextView) label : null;
        m_decrement = find(decrementId);
        m_increment = find(incrementId);
        m_reset = find(resetId);
        m_picker = find(pickerId);
        if (fields != null && m_textField != null) {
            fields.add(m_textField);
        }
        if (m_textField != null) {
            m_textField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    typed();
                }
                return false;
            });
            m_textField.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    typed();
                }
            });
        }
        if (m_decrement != null) {
            m_decrement.setOnClickListener(v -> step(false));
        }
        if (m_increment != null) {
            m_increment.setOnClickListener(v -> step(true));
        }
        if (m_reset != null) {
            m_reset.setOnClickListener(v -> resetToZero());
        }
        if (m_picker != null) {
            m_picker.setOnClickListener(v -> {
                if (isFieldEnabled()) {
                    if (m_touchListener != null) {
                        m_touchListener.onDropdown();
                    }
                    showPicker(getActivity(), v);
                }
            });
        }
    }

    private View find(int id) {
        return m_mainView != null && id != Integer.MAX_VALUE && id != 0 ? m_mainView.findViewById(id) : null;
    }

    private void typed() {
        if (m_textField == null || !isFieldEnabled()) {
            return;
        }
        String text = getDisplayText();
        if (!text.equals(formatValueForDisplay(getStoredValue()))) {
            if (m_touchListener != null) {
                m_touchListener.onKeyboard();
            }
            applyText(text);
        }
    }

    private void step(boolean up) {
        if (!isFieldEnabled()) {
            return;
        }
        if (m_touchListener != null) {
            m_touchListener.onSpinner();
        }
        applyStep(up);
    }

    public void setTouchListener(TouchListener listener) {
        m_touchListener = listener;
    }

    /** The order's data holder (null for the ticket's own rows). */
    public OrderEntryDataHolder getDataHolder() {
        return m_dataHolder;
    }

    // ---- value

    /** Empty or unparsable text gives null (no value). */
    @Override
    @SuppressWarnings("unchecked")
    public T parseValue(String value) {
        String text = normalizeInput(value).replace(",", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            return (T) Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public T getValue() {
        return m_value;
    }

    /** Stores the value, validates it and shows it. Before the user edits it, it is also the initial value. */
    @Override
    public void setValue(T value) {
        m_value = value;
        if (!isDirty()) {
            m_initialValue = value;
        }
        m_cleared = false;
        validate();
        showValue(value);
    }

    /** The stored value as it is, whatever the input shows now. */
    public T getStoredValue() {
        return m_value;
    }

    /** Replaces the stored value without showing it. */
    @SuppressWarnings("unchecked")
    public void setStoredValue(Object value) {
        m_value = (T) value;
    }

    /** The value the field had before the user edited it (the loaded one). */
    public T getInitialValue() {
        return m_initialValue;
    }

    /** A value the user gave (typed, stepped or picked): string values are parsed first. */
    @SuppressWarnings("unchecked")
    public void applyValue(Object value) {
        submitValue(value instanceof String ? parseValue((String) value) : value);
    }

    /** Takes the user's value: the field is then edited and the listener hears of it. */
    @SuppressWarnings("unchecked")
    public void submitValue(Object value) {
        setDirty(true);
        setValue((T) value);
        getListener().onValueChanged(this, value);
    }

    /** Sets the value (second form, which rows refine to redraw around it). */
    @SuppressWarnings("unchecked")
    public void setValue2(Object value) {
        setValue((T) value);
    }

    /** Sets the value and redraws what depends on it. */
    public void updateValue(Object value) {
        setValue2(value);
    }

    /** Sets the value as data (not a user edit). */
    @SuppressWarnings("unchecked")
    public void setFieldValue(Object value) {
        setValue((T) value);
    }

    @Override
    public void reset() {
        m_value = null;
        m_initialValue = null;
        super.reset();
    }

    /** The text a value is shown with. */
    public String formatValueForDisplay(Object value) {
        return formatEditorValue(value);
    }

    /** The text a value is shown with in the row's input. */
    @SuppressWarnings("unchecked")
    public String formatEditorValue(Object value) {
        return formatValue((T) value);
    }

    /** Takes the value as the row's saved one (what the row goes back to when an edit is refused). */
    @SuppressWarnings("unchecked")
    public void saveValue(Object value) {
        m_initialValue = (T) value;
    }

    /** Marks the value as edited by the user (or not). */
    public void setModified(boolean modified) {
        setDirty(modified);
    }

    /** Tells the listener of the row's value. */
    public void notifyValueChanged() {
        getListener().onValueChanged(this, getValue());
    }

    /** Redraws the row. */
    public void refreshView() {
        updateView();
    }

    /** Redraws the row's state. */
    public void refreshState() {
        updateState();
    }

    @Override
    public void showValue(Object value) {
        if (m_textField != null) {
            setDisplayText(formatValueForDisplay(value));
        } else {
            super.showValue(value);
        }
    }

    /** Puts the text into the input. */
    public void setDisplayText(String text) {
        if (m_textField != null) {
            m_textField.setText(text != null ? text : "");
            m_shownText = getDisplayText();
        }
    }

    /** The text the input shows now. */
    public String getDisplayText() {
        if (m_textField != null) {
            CharSequence text = m_textField.getText();
            return text != null ? text.toString() : "";
        }
        OrderEntryFieldSection.FieldTextHolder holder = getTextHolder();
        if (holder != null && holder.getText() != null) {
            return holder.getText().toString();
        }
        return formatValueForDisplay(getStoredValue());
    }

    /** Shows text that is no value (kept as the user or the order gave it). */
    public void setRawText(String text) {
        setDisplayText(text);
    }

    /** The input was emptied on purpose (a clearable field). */
    public void markCleared(boolean cleared) {
        m_cleared = cleared;
    }

    public boolean isCleared() {
        return m_cleared;
    }

    // ---- hooks of the rows

    /** Validity of a value; the rows answer through isValueValid. */
    @Override
    public boolean isValidValue(Object value) {
        return isValueValid(value);
    }

    public boolean isValueValid(Object value) {
        return true;
    }

    /** What the user typed: the value it parses to (rows apply their own rules). */
    public void applyText(String text) {
        onTextChanged(text);
    }

    public void onTextChanged(String text) {
        applyValue(text);
    }

    /** One step up or down (the step buttons). */
    public void applyStep(boolean up) {
        updateWheel(up);
    }

    /** One step of the row's wheel; a row without steps keeps its value. */
    public void updateWheel(boolean up) {
        showValue(getValue());
    }

    /** The reset button: the field goes back to no value. Returns whether it did. */
    public boolean resetToZero() {
        submitValue(null);
        return true;
    }

    /** The picker button: opens the row's editor at the anchor (the keyboard instead, while the row edits as text). */
    public void showPicker(Activity activity, View anchor) {
        if (m_useTextEditor) {
            setShowKeyboard(true);
        } else {
            showEditor(activity, anchor);
        }
    }

    /** The row is edited as text (the keyboard) instead of with its wheel. */
    public void setUseTextEditor(boolean useTextEditor) {
        m_useTextEditor = useTextEditor;
    }

    /** Shows (or hides) the keyboard for the row's input. */
    public void setShowKeyboard(boolean show) {
        if (m_textField == null) {
            return;
        }
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                m_textField.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (show) {
            m_textField.requestFocus();
            if (imm != null) {
                imm.showSoftInput(m_textField, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        } else if (imm != null) {
            imm.hideSoftInputFromWindow(m_textField.getWindowToken(), 0);
        }
    }

    /** The row's value editor (a wheel dialog); rows without one have nothing to open. */
    public void showEditor(Activity activity, View anchor) {
        if (m_textField != null) {
            m_textField.requestFocus();
        }
    }

    /** A loaded order (the presenter's applyOrder): the row takes its value from it. */
    @Override
    public void applyOrder(Object order) {
        applyOrderValue(order);
    }

    public void applyOrderValue(Object order) {
        onValueSet(order);
    }

    public void onValueSet(Object order) {
        onValueCleared(order);
    }

    public void onValueCleared(Object order) {
    }

    @Override
    public void onRulesUpdated(OrderRulesResponse rules) {
        setOrderRules(rules);
        onRulesReceived(rules);
    }

    public void setOrderRules(OrderRulesResponse rules) {
        super.onRulesUpdated(rules);
    }

    /** New order rules reached the row. */
    public void onRulesReceived(OrderRulesResponse rules) {
    }

    /** Redraws the row, but not while the user types in its input (Done or leaving it applies the text). */
    @Override
    public void refresh() {
        if (m_textField == null || !m_textField.hasFocus() || getDisplayText().equals(m_shownText)) {
            if (!isDirty()) {
                refreshFromHolder();
            }
            super.refresh();
        }
        updateEnabled();
    }

    /** Takes the value the data holder keeps for this row (rows that have one). */
    public void refreshFromHolder() {
    }

    /** Enables the row as the order allows (rows refine it). */
    public void updateEnabled() {
        setEnabled(isEditable() && !isLocked());
    }

    @Override
    public void updateEnabledState() {
        super.updateEnabledState();
        if (m_mainView != null) {
            updateEnabled();
        }
    }

    public void setEnabled(boolean enabled) {
        boolean changed = m_enabled != enabled;
        m_enabled = enabled;
        if (changed || m_mainView != null) {
            onEnabledChanged(enabled);
        }
    }

    public boolean isFieldEnabled() {
        return m_enabled;
    }

    /** Enables the row's views. */
    public void onEnabledChanged(boolean enabled) {
        for (View view : new View[]{m_textField, m_decrement, m_increment, m_reset, m_picker}) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    /** Enables the step buttons. */
    public void setSpinnersEnabled(boolean enabled) {
        for (View view : new View[]{m_decrement, m_increment}) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    /** The row edits an existing order. */
    public boolean isModifyMode() {
        return m_dataHolder != null && !m_dataHolder.isNewOrder();
    }

    public void setEditable(boolean editable) {
        setReadOnly(!editable);
    }

    /** Collapses the row (its subclass hides what it shows only when open). */
    public void setCollapsed(boolean collapsed) {
        m_collapsed = collapsed;
    }

    public boolean isCollapsed() {
        return m_collapsed;
    }

    /** Shows the row. */
    public void showItem() {
        setItemVisible(true);
    }

    public void setItemVisible(boolean visible) {
        if (m_mainView != null) {
            m_mainView.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            setVisible(visible);
        }
    }

    /** The id of the row view. */
    public int getRootId() {
        return m_mainView != null ? m_mainView.getId() : View.NO_ID;
    }

    /** Whether the row takes values below zero. */
    public boolean supportsNegativeValues() {
        return true;
    }

    /** Whether the row's steps are coarser than the value's precision. */
    public boolean usesCoarseIncrement() {
        return false;
    }

    /** Whether the row may be left without a value. */
    public boolean supportsEmptyValue() {
        return true;
    }

    /** Shows or hides the step, reset and picker buttons. */
    public void setControlsVisible(boolean visible) {
        for (View view : new View[]{m_decrement, m_increment, m_reset, m_picker}) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** The id of the row's input view. */
    public int getFieldViewId() {
        return getValueFieldId();
    }

    public int getValueFieldId() {
        return m_fieldId;
    }

    /** The order field the row edits (its row key; rows name it). */
    public CodeNamePair getDataSource() {
        return getDataHolderType();
    }

    public CodeNamePair getDataHolderType() {
        return getRowKey();
    }

    public CodeNamePair getRowKey() {
        return null;
    }

    /** The message field id the row's value goes under (rows name it). */
    public int getFieldId() {
        return getFieldType();
    }

    public int getFieldType() {
        return Integer.MAX_VALUE;
    }

    public int getHintResId() {
        return 0;
    }

    /** Whether the price wheel offers the buy/sell mid-price rows (midprice orders allowed). */
    public boolean canEditSize() {
        return false;
    }

    public boolean showMarketButton() {
        return canEditSize();
    }

    /** Whether the price wheel offers the market action (a market order is allowed). */
    public boolean hasRequiredOrderType() {
        return false;
    }

    public boolean showActionButton() {
        return hasRequiredOrderType();
    }

    /** Whether the value may change while the editor is open (typing in the wheel). */
    public boolean isUpdatable() {
        return isFieldEnabled() && isEditable();
    }

    // ---- views

    public TextView getTextField() {
        return m_textField;
    }

    public TextView getInputView() {
        return m_textField;
    }

    public TextView getHintView() {
        return m_textField;
    }

    public TextView getHintHolder() {
        return m_textField;
    }

    public EditText getEditText() {
        return m_textField instanceof EditText ? (EditText) m_textField : null;
    }

    public EditText getEditor() {
        return getEditText();
    }

    public TextView getLabelView() {
        return m_label;
    }

    /** The row's title (its label). */
    public TitleHolder getTitleHolder() {
        return new TitleHolder();
    }

    /** The row's views as the editor dialogs anchor to them. */
    public RowViews getViews() {
        return new RowViews();
    }

    public class TitleHolder {
        public void setTitle(String title) {
            if (m_label != null) {
                m_label.setText(title);
            }
        }
    }

    public class RowViews {
        /** The row's input (its row view when it has none). */
        public View getEditView() {
            return m_textField != null ? m_textField : m_mainView;
        }
    }

    public View getMainView() {
        return m_mainView;
    }

    public OrderEntryFieldSection getViewHolder() {
        return getSection();
    }

    /** The row's section (a row with its own holder overrides createViewHolder). */
    @Override
    public OrderEntryFieldSection createEditor(OrderSectionBuilder builder) {
        return createViewHolder(builder);
    }

    public OrderEntryFieldSection createViewHolder(OrderSectionBuilder builder) {
        return super.createEditor(builder);
    }

    // ---- editor dialog

    public Dialog getDialog() {
        return m_dialog;
    }

    /** The open editor dialog; when it goes away the row hears of it (onWheelDialogClosed). */
    public void setDialog(Dialog dialog) {
        m_dialog = dialog;
        if (dialog != null) {
            dialog.setOnDismissListener(d -> {
                if (m_dialog == d) {
                    m_dialog = null;
                }
                onWheelDialogClosed();
            });
            onWheelDialogOpened();
        }
    }

    public void showDialog(Dialog dialog) {
        setDialog(dialog);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void onWheelDialogOpened() {
    }

    public void onWheelDialogClosed() {
    }

    /** The row section of a parameter row; its root is the row view. */
    public static class AlgoFieldBase extends OrderEntryFieldSection {
        public final BaseOrderParamItem item;

        public AlgoFieldBase(BaseOrderParamItem item, OrderSectionBuilder builder) {
            super(item, builder);
            this.item = item;
        }

        public View getRootView() {
            return getContainer();
        }
    }

    /**
     * Takes what the user typed into the field as its value. Returns true when that changed the
     * value (the field is then marked edited and the change is reported as a keyboard touch).
     */
    public boolean commitText() {
        OrderEntryFieldSection.FieldTextHolder holder = getTextHolder();
        if (holder == null) {
            return false;
        }
        T typed = parseValue(holder.getText() != null ? holder.getText().toString() : null);
        T current = getValue();
        if (typed == null ? current == null : typed.equals(current)) {
            return false;
        }
        setDirty(true);
        setValue(typed);
        if (m_touchListener != null) {
            m_touchListener.onKeyboard();
        }
        return true;
    }
}
