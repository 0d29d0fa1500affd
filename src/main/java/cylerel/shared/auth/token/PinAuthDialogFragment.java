/*
 * Builds a dialog with a numeric, masked PIN field and OK/cancel buttons. It keeps no callback of
 * its own: each action looks one up in BaseAuthDialogManager by the long stored under ARG_UID.
 */
package cylerel.shared.auth.token;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import authdialog.AuthCallback;
import authdialog.BaseAuthDialogManager;

import cylerel.app.R;

/**
 * Asks the PIN that protects the stored login. The entered PIN goes to the callback registered
 * under the "cylerel.uid" argument (which checks it); cancel tells it the user gave up.
 */
public class PinAuthDialogFragment extends DialogFragment {
    public static final String ARG_UID = "cylerel.uid";

    /**
     * Looked up anew on every use, so a recreated fragment still reaches the live callback. Null
     * without arguments; an unknown uid yields whatever callbackFor returns.
     */
    private AuthCallback callback() {
        Bundle args = getArguments();
        return args != null ? BaseAuthDialogManager.callbackFor(args.getLong(ARG_UID)) : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText pin = new EditText(requireContext());
        pin.setHint(R.string.AUTH_PIN_HINT);
        // The number class with the password variation masks the digits as they are typed.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.authDialogTitle)
                .setView(pin)
                .setPositiveButton(R.string.OK, (d, w) -> {
                    AuthCallback cb = callback();
                    if (cb != null) {
                        cb.onPinEntered(pin.getText().toString());
                    }
                })
                .setNegativeButton(R.string.CANCEL, (d, w) -> {
                    AuthCallback cb = callback();
                    if (cb != null) {
                        cb.onAuthCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or a touch outside the dialog reports the same cancel as the button.
        AuthCallback cb = callback();
        if (cb != null) {
            cb.onAuthCancelled();
        }
    }
}
