/*
 * Builds its form in code and rewires the OK button after the dialog is shown, so that pressing OK
 * calls submit instead of closing the dialog. submit passes the entered credentials and this
 * dialog, as the UI provider, to the listener and dismisses only on a true answer. In the provider
 * role, showDialog with id 104 refills the email and shows this dialog, other ids go to an
 * activity, and showToast shows a message in the dialog's context.
 */
package cylerel.shared.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cylerel.app.R;

import login.UserCredentialsForDemoEmail;

/**
 * The demo login dialog: email, password with its confirmation, and the GDPR consent. Log in hands
 * them to the listener; the dialog closes only when the login started, otherwise it stays open
 * with the listener's message shown. handleResult fills the email given in the arguments
 * ("cylerel.demo.user.email").
 */
public class DemoLoginPopupDialog extends AlertDialog implements LoginUiProvider {
    public static final String EXTRA_EMAIL = "cylerel.demo.user.email";

    public final DemoLoginPopupListener listener;
    public final EditText emailField;
    public final EditText passwordField;
    public final EditText confirmField;
    public final CheckBox gdprBox;

    public DemoLoginPopupDialog(DemoLoginPopupListener listener, Bundle init) {
        super(listener.context());
        this.listener = listener;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        emailField = field(R.string.DEMO_EMAIL_HINT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordField = field(R.string.DEMO_PASSWORD_HINT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmField = field(R.string.DEMO_CONFIRM_PASSWORD_HINT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        gdprBox = new CheckBox(getContext());
        gdprBox.setText(R.string.DEMO_GDPR_CONSENT);
        content.addView(emailField);
        content.addView(passwordField);
        content.addView(confirmField);
        content.addView(gdprBox);
        setTitle(R.string.DEMO_LOGIN_TITLE);
        setView(content);
        // An empty handler here, because AlertDialog closes the dialog after its own button
        // handler runs; the real action is attached in the show listener instead.
        setButton(BUTTON_POSITIVE, getContext().getText(R.string.OK), (d, w) -> { });
        setButton(BUTTON_NEGATIVE, getContext().getText(R.string.CANCEL), (d, w) -> dismiss());
        setOnShowListener(d -> {
            // The button exists only once the dialog is shown, so it is looked up here; replacing
            // its click listener bypasses the automatic dismiss.
            Button ok = getButton(BUTTON_POSITIVE);
            ok.setOnClickListener(v -> submit());
        });
        // Arguments without the email key leave the field empty.
        handleResult(init);
    }

    private EditText field(int hintId, int inputType) {
        EditText e = new EditText(getContext());
        e.setHint(hintId);
        e.setInputType(inputType);
        return e;
    }

    /** The credentials entered; the consent is null while the box is not ticked (not answered). */
    public UserCredentialsForDemoEmail credentials() {
        String confirm = confirmField.getText().toString();
        // The email is trimmed but the passwords are passed exactly as typed; an empty
        // confirmation becomes null.
        return new UserCredentialsForDemoEmail(emailField.getText().toString().trim(),
                passwordField.getText().toString(),
                confirm.isEmpty() ? null : confirm,
                gdprBox.isChecked() ? Boolean.TRUE : null);
    }

    public void submit() {
        if (listener.submitLogin(credentials(), this)) {
            dismiss();
        }
    }

    public void handleResult(Bundle result) {
        // Only a present email overwrites the field, so a bundle without one keeps what the user
        // typed.
        if (result != null && result.getString(EXTRA_EMAIL) != null) {
            emailField.setText(result.getString(EXTRA_EMAIL));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean showDialog(int id, Bundle args) {
        if (id == 104) {
            handleResult(args);
            if (!isShowing()) {
                show();
            }
            return true;
        } else if (getOwnerActivity() != null) {
            // Other ids are forwarded to the owning activity, or else to the context if it is an
            // activity; false means neither could take the request.
            return getOwnerActivity().showDialog(id, args);
        } else if (getContext() instanceof Activity) {
            return ((Activity) getContext()).showDialog(id, args);
        }
        return false;
    }

    @Override
    public void showToast(int messageId, int duration) {
        Toast.makeText(getContext(), messageId, duration).show();
    }
}
