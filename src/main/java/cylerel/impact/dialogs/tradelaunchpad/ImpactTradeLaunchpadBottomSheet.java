package cylerel.impact.dialogs.tradelaunchpad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broker.AppServices;

import cylerel.activity.deposit.DepositBottomSheetFragment;
import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import strings.ResourceStrings;

/**
 * The impact trade launchpad: where a trade starts from — find the contract to trade, or fund the
 * account first.
 */
public class ImpactTradeLaunchpadBottomSheet extends TwsBottomSheetDialogFragment {

    public static ImpactTradeLaunchpadBottomSheet newInstance() {
        return new ImpactTradeLaunchpadBottomSheet();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        addItem(list, R.string.TRADE, activity ->
                activity.startActivity(new Intent(activity, AppServices.getRouter().queryContractActivity())));
        addItem(list, R.string.DEPOSIT, DepositBottomSheetFragment::depositOrShowDialog);
        return list;
    }

    private void addItem(LinearLayout list, int textId, final java.util.function.Consumer<Activity> action) {
        TextView item = new TextView(list.getContext());
        int pad = (int) (16 * list.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setText(ResourceStrings.getString(textId));
        item.setOnClickListener(v -> {
            Activity activity = getActivity();
            dismissAllowingStateLoss();
            if (activity != null) {
                action.accept(activity);
            }
        });
        list.addView(item);
    }
}
