package cylerel.impact.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.activity.orders.PostTradeExperienceFragment;
import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

/**
 * The post-order status screen as a bottom sheet (opened after a swap order when the post-order
 * status screen is on): the post-trade fragment, given the sheet's arguments (order id, side,
 * conidExchange).
 */
public class OrderStatusBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {

    public static OrderStatusBottomSheetDialogFragment newInstance(Bundle args) {
        OrderStatusBottomSheetDialogFragment fragment = new OrderStatusBottomSheetDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.single_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated sheet keeps the child the fragment manager restored.
        if (getChildFragmentManager().findFragmentById(R.id.fragment_holder) == null) {
            PostTradeExperienceFragment status = new PostTradeExperienceFragment();
            status.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.fragment_holder, status).commit();
        }
    }
}
