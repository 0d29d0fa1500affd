/*
 * Interface for an order entry screen: its activity, view lookup by id, a refresh from order data,
 * and failure reporting.
 */
package cylerel.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public interface OrderEntryView {

    Activity getActivity();

    void updateMainOrderFromOrderData();

    View findViewById(int id);

    void orderRequestFailed(String reason);
}
