/*
 * Launched from a viewed link, this activity takes a session ID from the link's path. It passes
 * the ID through an arguments bundle to the host fragment that builds the new-password controller.
 */
package cylerel.activity.ibkey.newpassword;

import android.content.Intent;
import android.net.Uri;

import cylerel.activity.ibkey.IbKeyActivity;

import utils.LogUtils;

public class IbKeyNewPasswordActivity extends IbKeyActivity<IbKeyNewPasswordHostFragment> {

    @Override
    public boolean runInSeparateTask() {
        return true;
    }

    @Override
    public IbKeyNewPasswordHostFragment createHostFragment() {
        String sessionId = null;
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // the path of the opened link carries the session ID
            Uri uri = getIntent().getData();
            sessionId = uri.getPath();
            // A leading slash is stripped, so a path of "/abc" gives "abc". An empty path, or one
            // without the slash, is kept unchanged and only a warning is logged.
            if (!sessionId.isEmpty() && sessionId.charAt(0) == '/') {
                sessionId = sessionId.substring(1);
            } else {
                LOG.warning("IbKeyNewPasswordActivity is started and received \"path\" (" + sessionId + ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
            }
        } else {
            LogUtils.logError("IbKeyNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            // finish() does not return early, so the fragment below is still built, with a null
            // session ID.
            finish();
        }
        IbKeyNewPasswordHostFragment f = new IbKeyNewPasswordHostFragment();
        f.setArguments(IbKeyNewPasswordHostFragment.createBundle(sessionId));

        return f;
    }
}
