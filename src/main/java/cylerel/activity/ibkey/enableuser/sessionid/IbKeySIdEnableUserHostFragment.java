/*
 * Hosts the session-id enable-user controller and lets the activity build its argument bundle from
 * a session id or a URI, both handed to the controller's static helpers.
 */
package cylerel.activity.ibkey.enableuser.sessionid;

import android.net.Uri;
import android.os.Bundle;

import cylerel.activity.ibkey.IbKeyHostFragment;

import t3.IbKeySIdController;

import v5.IbKeySIdData;

public class IbKeySIdEnableUserHostFragment extends IbKeyHostFragment<IbKeySIdController, IbKeySIdData> {

    public static Bundle createBundle(String sessionId) {
        return IbKeySIdController.createBundleForSessionId(sessionId);
    }

    public static Bundle createBundle(Uri uri) {
        return IbKeySIdController.createBundleForUri(uri);
    }

    @Override
    public IbKeySIdController createController(Bundle args, int requestCode) {
        // Passes this fragment's own arguments as the last constructor value, apart from args.
        return new IbKeySIdController(args, this, requestCode, getArguments());
    }
}
