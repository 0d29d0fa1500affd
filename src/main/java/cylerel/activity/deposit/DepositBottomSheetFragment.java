package cylerel.activity.deposit;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.broker.DialogFactory;

import cylerel.app.R;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

import navigation.AccountNavigator;

import strings.ResourceStrings;

import utils.PermissionChecks;

/**
 * The deposit sheet: deposit funds, or see the deposit history and direct debits, both in the
 * account portal. Shown only when the user may move money in (financial inbound); otherwise the
 * screen says the feature is unavailable for the account.
 */
public class DepositBottomSheetFragment extends TwsBottomSheetDialogFragment {

    public static final String TAG = "deposit_bottom_sheet";

    /** True when the user may deposit; otherwise tells the current screen so and returns false. */
    public static boolean allowDepositOrShowDialog() {
        if (PermissionChecks.canUseFinancialInbound()) {
            return true;
        }
        Activity activity = DialogFactory.getCurrentActivity();
        if (activity != null) {
            Toast.makeText(activity, ResourceStrings.getFormatted(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                    ResourceStrings.getString(R.string.DEPOSIT)), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public static void depositOrShowDialog(Activity activity) {
        if (allowDepositOrShowDialog()) {
            showBottomSheet(activity);
        }
    }

    /** Shows the sheet once on the activity (nothing when its state is already saved). */
    public static void showBottomSheet(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fm.isStateSaved() || fm.findFragmentByTag(TAG) != null) {
            return;
        }
        new DepositBottomSheetFragment().show(fm, TAG);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        addItem(list, R.string.DEPOSIT, "account_deposit");
        addItem(list, R.string.DEPOSIT_HISTORY_AND_DIRECT_DEBIT, "account_deposit_history");
        return list;
    }

    private void addItem(LinearLayout list, int textId, final String portalAction) {
        TextView item = new TextView(list.getContext());
        int pad = (int) (16 * list.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setText(ResourceStrings.getString(textId));
        item.setOnClickListener(v -> {
            Activity activity = getActivity();
            dismissAllowingStateLoss();
            if (activity != null) {
                AccountNavigator.startAccountFlow(activity, portalAction);
            }
        });
        list.addView(item);
    }
}
