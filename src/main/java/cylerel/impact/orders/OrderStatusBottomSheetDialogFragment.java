package cylerel.impact.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cylerel.shared.ui.TwsBottomSheetDialogFragment;

/**
 * Stand-in for the post-order status sheet while PostTradeExperienceFragment waits to join the build: the sheet
 * shows the screen's name. The real sheet is in build/waiting/stage-ticket.
 */
public class OrderStatusBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {

    public static OrderStatusBottomSheetDialogFragment newInstance(Bundle args) {
        OrderStatusBottomSheetDialogFragment fragment = new OrderStatusBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText(getClass().getSimpleName());
        return text;
    }
}
