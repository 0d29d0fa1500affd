package cylerel.shared.activity.orders;

import android.view.View;

import java.util.List;

/**
 * A list field whose drop-down (spinner) hands back its values as text: fromSpinnerValue turns that
 * text into the text of one of the field's items, which typed text is then parsed as.
 */
public abstract class AccountSelectorBase extends OrderListBase {

    public AccountSelectorBase(OrderScreen host, List<?> items, View rootView, int labelId, int valueId, int infoId,
                               OrderEntryPresenter.OrderEntryListener listener) {
        super(host, items, rootView, labelId, valueId, infoId, listener);
    }

    /** The item text for a value the spinner gives. */
    public abstract String fromSpinnerValue(String string);

    @Override
    public Object parseValue(String value) {
        return super.parseValue(fromSpinnerValue(value));
    }
}
