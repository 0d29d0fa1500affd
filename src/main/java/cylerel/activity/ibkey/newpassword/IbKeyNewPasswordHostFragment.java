/*
 * Hosts the new-password flow. The activity stores the session ID with createBundle, and
 * createController reads it back from the arguments to build the controller with the saved state
 * and host fragment ID.
 */
package cylerel.activity.ibkey.newpassword;

import android.os.Bundle;

import ibkeymodel.IbKeyNewPasswordState;

import cylerel.activity.ibkey.IbKeyHostFragment;

import ibkeycontroller.IbKeyNewPasswordController;

public class IbKeyNewPasswordHostFragment extends IbKeyHostFragment<IbKeyNewPasswordController, IbKeyNewPasswordState> {
    private static final String SESSION_ID = "cylerel.activity.ibkey.newpassword.sessionId";

    @Override
    public IbKeyNewPasswordController createController(Bundle savedInstanceState, int hostFragmentId) {
        // requireArguments throws if no arguments were set, so the bundle from createBundle must
        // be attached first.
        String sessionId = requireArguments().getString(SESSION_ID);
        return new IbKeyNewPasswordController(savedInstanceState, this, hostFragmentId, sessionId);
    }

    public static Bundle createBundle(String sessionId) {
        Bundle args = new Bundle();
        args.putString(IbKeyNewPasswordHostFragment.SESSION_ID, sessionId);
        return args;
    }
}
