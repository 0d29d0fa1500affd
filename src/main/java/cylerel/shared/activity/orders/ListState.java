package cylerel.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

/**
 * What the drop-down of a list field (OrderListBase) shows: the field's row (its section, whose
 * presenter is the list field), the text view the chosen item is shown in, and the text of an item.
 */
public class ListState {
    private final OrderEntryFieldSection m_section;

    public ListState(OrderEntryFieldSection section) {
        m_section = section;
    }

    public OrderEntryFieldSection getSection() {
        return m_section;
    }

    /** The list field this state belongs to (the section's presenter). */
    public OrderListBase getOwner() {
        return (OrderListBase) m_section.getPresenter();
    }

    /** The view the chosen item is shown in (the field's drop-down view); null when the row has none. */
    public TextView getTextView() {
        OrderListBase owner = getOwner();
        View view = owner.getRootView() != null ? owner.getRootView().findViewById(owner.getLayoutResId()) : null;
        return view instanceof TextView ? (TextView) view : null;
    }

    public String getDisplayText(Object item) {
        return getOwner().getDisplayText(item);
    }
}
