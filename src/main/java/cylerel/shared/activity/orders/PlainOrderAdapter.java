package cylerel.shared.activity.orders;

import android.view.View;

import java.util.List;

/**
 * Choice field whose spinner values are used as they are.
 */
public abstract class PlainOrderAdapter extends AccountSelectorBase {
    public PlainOrderAdapter(OrderScreen activity, List<Object> submitted, View container,
                             int items, int itemId, int viewId, OrderEntryPresenter.OrderEntryListener listener) {
        super(activity, submitted, container, items, itemId, viewId, listener);
    }

    /**
     * Convert from spinner value.
     * Returns the value unchanged.
     */
    @Override
    public String fromSpinnerValue(String string) {
        // Spinner strings are used unchanged, null included.
        return string;
    }
}
