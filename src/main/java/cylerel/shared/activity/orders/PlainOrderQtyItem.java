/*
 * Order entry controller that adds nothing to BaseOrderEntryController; its visibility override
 * only defers to the base.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class PlainOrderQtyItem extends BaseOrderEntryController {

    public PlainOrderQtyItem(View container, Activity activity, OrderEntryPresenter.OrderEntryListener orderEntryListener) {
        super(container, activity, orderEntryListener);
    }

    @Override
    public void applyVisibility(boolean forceVisible) {
        super.applyVisibility(forceVisible);
    }
}
