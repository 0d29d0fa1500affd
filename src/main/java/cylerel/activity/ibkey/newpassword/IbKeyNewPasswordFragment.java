/*
 * Displays a decrypted password that was passed in as an encrypted parcelable argument, with a
 * done button that acts like Back. The current encryption key is written into the saved state. On
 * re-creation the password is shown only when that stored key equals the current one, so state
 * restored under a different key leaves the field empty.
 */
package cylerel.activity.ibkey.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import secure.EncryptedPassword;
import app.secure.EncryptedValue;

import control.Control;

import cylerel.activity.ibkey.IbKeyBaseFragment;
import cylerel.app.R;

import java.util.Arrays;

/**
 * shows new password in TextView
 */
public class IbKeyNewPasswordFragment extends IbKeyBaseFragment {

    private static final String PASSWORD = "password";
    private static final String SECURITY_SEED = "IbKeyNewPasswordFragment.securitySeed";

    /**
     * The password stays encrypted in the arguments bundle; it is decrypted only when the view is
     * created.
     */
    public static IbKeyNewPasswordFragment createFragment(EncryptedPassword password) {
        IbKeyNewPasswordFragment f = new IbKeyNewPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable(PASSWORD, password);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ibkey_newpassword_fragment, container, false);
        TextView passwordField = v.findViewById(R.id.passwordTextView);

        // the password is only shown if the saved state was written with the current encryption key
        if (savedInstanceState == null || Arrays.equals(savedInstanceState.getByteArray(SECURITY_SEED), Control.getInstance().getEncryptionKey())) {
            Bundle args = getArguments();
            EncryptedValue password = args.<EncryptedPassword>getParcelable(PASSWORD);
            String decryptedPassword = password.decrypt();
            passwordField.setText(decryptedPassword);
        }

        View done = v.findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's Back handling rather than removing the fragment
                // itself.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Storing the key is what lets the check in onCreateViewGuarded pass on restore. Without
        // it, Arrays.equals would compare null against the key and the password would stay hidden.
        outState.putByteArray(SECURITY_SEED, Control.getInstance().getEncryptionKey());
    }

}
