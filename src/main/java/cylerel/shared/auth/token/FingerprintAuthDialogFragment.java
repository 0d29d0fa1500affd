/*
 * Sensor listening is tied to the dialog's visibility: onStart starts it with a new
 * CancellationSignal, and onStop cancels it so the sensor is not left listening. Success, the
 * cancel button, a back press and a SecurityException all end up in the AuthCallback that
 * callback() resolves.
 */
package cylerel.shared.auth.token;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.fragment.app.DialogFragment;

import authdialog.AuthCallback;
import authdialog.BaseAuthDialogManager;

import cylerel.app.R;

/**
 * Asks for the fingerprint that protects the stored login: while shown it listens to the sensor;
 * a recognized finger tells the callback and closes the dialog, cancel tells it the user gave up.
 * The callback is set by the manager, or found again by the "cylerel.uid" argument after recreation.
 */
@SuppressWarnings("deprecation")
public class FingerprintAuthDialogFragment extends DialogFragment {
    private AuthCallback m_callback;
    private CancellationSignal m_cancel;

    public void setFingerprintAuthCallback(AuthCallback callback) {
        m_callback = callback;
    }

    /**
     * A callback set by the manager wins; otherwise it is looked up by the uid argument under the
     * PIN dialog's key and kept in the field, so a recreated fragment finds it again. Null when
     * neither exists.
     */
    private AuthCallback callback() {
        if (m_callback == null && getArguments() != null) {
            m_callback = BaseAuthDialogManager.callbackFor(getArguments().getLong(PinAuthDialogFragment.ARG_UID));
        }
        return m_callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.authDialogTitle)
                .setMessage(R.string.AUTH_FINGERPRINT_PROMPT)
                .setNegativeButton(R.string.CANCEL, (d, w) -> cancelled())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        FingerprintManager fm = requireContext().getSystemService(FingerprintManager.class);
        // Without a fingerprint service nothing listens, and the dialog only offers cancel.
        if (fm == null) {
            return;
        }
        // A fresh signal for each start, because onStop cancels and drops the previous one.
        m_cancel = new CancellationSignal();
        try {
            fm.authenticate(null, m_cancel, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    AuthCallback cb = callback();
                    if (cb != null) {
                        cb.onAuthenticated();
                    }
                    // Allowing state loss keeps a success that arrives after the state was saved
                    // from throwing.
                    dismissAllowingStateLoss();
                }
            }, null);
        } catch (SecurityException e) {
            // A refused sensor access is reported as if the user gave up, so the caller is not
            // left waiting.
            cancelled();
        }
    }

    @Override
    public void onStop() {
        if (m_cancel != null) {
            m_cancel.cancel();
            m_cancel = null;
        }
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or a touch outside the dialog counts as giving up.
        cancelled();
    }

    private void cancelled() {
        AuthCallback cb = callback();
        if (cb != null) {
            cb.onAuthCancelled();
        }
    }
}
