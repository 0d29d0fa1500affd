package cylerel.shared.welcome.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cylerel.app.R;
import cylerel.impact.welcome.signup.SignUpActivity;
import cylerel.shared.ui.TwsBottomSheetDialogFragment;

/**
 * The sign-up sheet of the welcome screen: "Open an account" asks the screen for the confirmation
 * dialog (DIALOG_CONTINUE, which the screen gets from onCreateDialog), whose OK opens the sign-up
 * screen. The screen finds the sheet by TAG.
 */
public class TwsSignupBottomSheetDialogFragment extends TwsBottomSheetDialogFragment {
    public static final String TAG = "TwsSignupBottomSheetDialogFragment";
    public static final int DIALOG_CONTINUE = 213;

    public static void show(FragmentManager fm) {
        if (!fm.isStateSaved() && fm.findFragmentByTag(TAG) == null) {
            new TwsSignupBottomSheetDialogFragment().show(fm, TAG);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.SIGNUP_SHEET_TITLE);
        root.addView(title);
        Button open = new Button(inflater.getContext());
        open.setText(R.string.SIGNUP_SHEET_OPEN_ACCOUNT);
        open.setOnClickListener(v -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.showDialog(DIALOG_CONTINUE);
            }
        });
        root.addView(open);
        return root;
    }

    /** The screen's dialog for the id, or null when the sheet has none for it. */
    public Dialog onCreateDialog(int id) {
        final Activity activity = getActivity();
        if (id != DIALOG_CONTINUE || activity == null) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.SIGNUP_CONTINUE_QUESTION)
                .setPositiveButton(R.string.OK, (d, w) -> {
                    activity.startActivity(SignUpActivity.createIntent(activity));
                    dismissAllowingStateLoss();
                })
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }
}
