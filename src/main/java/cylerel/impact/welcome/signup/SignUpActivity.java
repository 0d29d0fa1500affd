package cylerel.impact.welcome.signup;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import stubs.MissingScreenActivity;

/**
 * The sign-up (open account) screen. Its web app screen's code is not part of this project, so it
 * is a stand-in screen (see MissingScreenActivity) that can be opened and left.
 */
public class SignUpActivity extends MissingScreenActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SignUpActivity.class);
    }

    public static void startSignUp(Fragment fragment) {
        fragment.startActivity(createIntent(fragment.requireContext()));
    }
}
