package secondfactor;

import android.app.Activity;
import android.content.Intent;

import cylerel.activity.ibkey.challenge.IbKeyChallengeActivity;
import cylerel.shared.util.BaseUIUtil;

/**
 * Takes the login to the second factor screens: prepare readies the current screen (the keyboard
 * goes away), and the DSA intent opens the IB Key challenge screen with the challenge to answer.
 */
public final class SecondFactorNavigator {
    public static final String EXTRA_CHALLENGE = "cylerel.secondfactor.challenge";
    public static final String EXTRA_VERIFIER = "cylerel.secondfactor.verifier";
    public static final String EXTRA_MANY_TOKENS = "cylerel.secondfactor.manyTokens";
    public static final String EXTRA_READ_ONLY_AVAILABLE = "cylerel.secondfactor.readOnlyAvailable";

    private SecondFactorNavigator() {
    }

    public static void prepare(Activity activity) {
        if (activity != null) {
            BaseUIUtil.hideKeyboard(activity);
        }
    }

    public static Intent createDsaIntent(String challenge, boolean hasManyTokens, String verifier, boolean readOnlyAvailable, Activity activity) {
        Intent intent = new Intent(activity, IbKeyChallengeActivity.class);
        intent.putExtra(EXTRA_CHALLENGE, challenge);
        intent.putExtra(EXTRA_VERIFIER, verifier);
        intent.putExtra(EXTRA_MANY_TOKENS, hasManyTokens);
        intent.putExtra(EXTRA_READ_ONLY_AVAILABLE, readOnlyAvailable);
        return intent;
    }
}
