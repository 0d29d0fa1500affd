package t3;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.activity.ibkey.IbKeyUnavailablePage;

import o3.IbKeyBaseController;

import v5.IbKeySIdData;

/**
 * The flow that enables IB Key for a user from a session id (a link or QR code whose last path
 * segment is the id). Enabling runs through the IB Key client; without IB Key on the device the flow
 * can only say so.
 */
public class IbKeySIdController extends IbKeyBaseController {
    public static final String ARG_SESSION_ID = "cylerel.ibkey.sid.sessionId";

    public static Bundle createBundleForSessionId(String sessionId) {
        Bundle b = new Bundle();
        b.putString(ARG_SESSION_ID, sessionId);
        return b;
    }

    /** Null when the link carries no session id. */
    public static Bundle createBundleForUri(Uri uri) {
        String id = uri != null ? uri.getLastPathSegment() : null;
        return id == null || id.isEmpty() ? null : createBundleForSessionId(id);
    }

    public final String sessionId;

    public IbKeySIdController(Bundle savedState, IbKeyHostFragment hostFragment, int containerId, Bundle args) {
        super(savedState, hostFragment, containerId);
        this.sessionId = args != null ? args.getString(ARG_SESSION_ID) : null;
        if (currentModel() == null) {
            registerModel(new IbKeySIdData(sessionId));
        }
    }

    @Override
    public Fragment createFragment() {
        return new IbKeyUnavailablePage();
    }
}
