package cylerel.shared.activity.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An order entry field whose value is chosen from a list of items: the value view shows the chosen item
 * (as text when it is a text view), the edit button opens the list (the subclass's adapter) and a pick becomes
 * the value. A changed value is told to the listener (notifySelected). Subclasses turn items into text and back
 * and take creation data (setData).
 */
public abstract class OrderChoicerBase {
    private final Activity m_activity;
    private final List<Object> m_items;
    private final View m_valueView;
    private final View m_editButton;
    private final OrderEntryPresenter.OrderEntryListener m_listener;
    private Object m_value;

    protected OrderChoicerBase(Activity activity, ArrayList<Object> items, View container, int valueFieldId, int editButtonId,
                               OrderEntryPresenter.OrderEntryListener listener) {
        m_activity = activity;
        m_items = items != null ? items : new ArrayList<>();
        m_valueView = container != null ? container.findViewById(valueFieldId) : null;
        m_editButton = container != null ? container.findViewById(editButtonId) : null;
        m_listener = listener != null ? listener : OrderEntryPresenter.OrderEntryListener.EMPTY;
        if (m_editButton != null) {
            m_editButton.setOnClickListener(v -> showChoices());
        }
    }

    /** Takes the field's creation data (an order, a chosen item ...) and selects what it names. */
    public abstract void setData(Object o);

    /** The adapter the list of choices is shown with. */
    public abstract ChoiceAdapter createAdapter(Activity activity, List<Object> list);

    public abstract String valueToString(Object o);

    /** The item a text names; null when none does. */
    public abstract Object parseValue(String text);

    public List<?> getItems() {
        return m_items;
    }

    public View getValueView() {
        return m_valueView;
    }

    /** Takes the value, shows it and tells the listener when it changed. */
    public void setValue(Object o) {
        Object old = m_value;
        m_value = o;
        if (m_valueView instanceof TextView) {
            ((TextView) m_valueView).setText(o == null ? null : valueToString(o));
        }
        if (old == null ? o != null : !old.equals(o)) {
            m_listener.notifySelected(o);
        }
    }

    /** Enables or disables the value view and the edit button (a disabled field cannot open its list). */
    public void setEnabled(boolean enable) {
        if (m_valueView != null) {
            m_valueView.setEnabled(enable);
        }
        if (m_editButton != null) {
            m_editButton.setEnabled(enable);
        }
    }

    private void showChoices() {
        if (m_activity == null || m_activity.isFinishing() || m_items.isEmpty()) {
            return;
        }
        final ChoiceAdapter adapter = createAdapter(m_activity, m_items);
        new AlertDialog.Builder(m_activity)
                .setAdapter(adapter, (dialog, which) -> setValue(adapter.getItem(which)))
                .show();
    }

    /** The list adapter of a choice field: rows of the given layout, the item's text in the view of viewId. */
    public static class ChoiceAdapter extends ArrayAdapter<Object> {
        public ChoiceAdapter(Context context, int layout, int viewId, List<Object> items) {
            super(context, layout, viewId, items);
        }
    }
}
