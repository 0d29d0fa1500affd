/*
 * Shows a bottom sheet with a title and a message read from its arguments, built in code as a
 * padded vertical column. showDialog packs both strings into the arguments and shows the sheet
 * under TAG. setDismissListener can be chained on its result, and onDismiss passes the close on to
 * that listener after the base handling.
 */
package cylerel.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import cylerel.shared.ui.TwsBottomSheetDialogFragment;

/**
 * Tells the user, after the login, that the account cannot be used in the app: a title and a
 * message. The dismiss listener is told when the sheet closes.
 */
public class UnsupportedAccountBottomSheetDialog extends TwsBottomSheetDialogFragment {
    public static final String TAG = "UnsupportedAccountBottomSheetDialog";
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";

    /**
     * Null until setDismissListener is called; onDismiss then skips it.
     */
    private DialogInterface.OnDismissListener m_dismissListener;

    public static UnsupportedAccountBottomSheetDialog showDialog(FragmentManager fm, String title, String message) {
        UnsupportedAccountBottomSheetDialog sheet = new UnsupportedAccountBottomSheetDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        sheet.setArguments(args);
        // A sheet is not shown once the manager has saved its state; the caller still gets the
        // unshown sheet back.
        if (!fm.isStateSaved()) {
            sheet.show(fm, TAG);
        }
        return sheet;
    }

    /**
     * Returns this so it can be chained after showDialog.
     */
    public UnsupportedAccountBottomSheetDialog setDismissListener(DialogInterface.OnDismissListener listener) {
        m_dismissListener = listener;
        return this;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated: at density 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        // Null when the sheet was made without showDialog; both texts are then set to null.
        Bundle args = getArguments();
        TextView title = new TextView(inflater.getContext());
        title.setTextAppearance(android.R.style.TextAppearance_Material_Title);
        title.setText(args != null ? args.getString(ARG_TITLE) : null);
        root.addView(title);
        TextView message = new TextView(inflater.getContext());
        message.setText(args != null ? args.getString(ARG_MESSAGE) : null);
        root.addView(message);
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_dismissListener != null) {
            m_dismissListener.onDismiss(dialog);
        }
    }
}
