package ibkeycontroller;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import api.ApiHolder;

import cylerel.activity.ibkey.IbKeyHostFragment;
import cylerel.activity.ibkey.IbKeyUnavailablePage;

import ibkeymodel.IbKeyNewPasswordState;

import o3.IbKeyBaseController;

/**
 * The flow that shows a new password the IB Key server issued for a session (opened from a link
 * with the session id). The password is fetched through the IB Key client; without IB Key on the
 * device the flow can only say so.
 */
public class IbKeyNewPasswordController extends IbKeyBaseController {
    public final String sessionId;

    public IbKeyNewPasswordController(Bundle savedState, IbKeyHostFragment hostFragment, int containerId, String sessionId) {
        super(savedState, hostFragment, containerId);
        this.sessionId = sessionId;
        if (currentModel() == null) {
            registerModel(new IbKeyNewPasswordState(sessionId));
        }
    }

    @Override
    public Fragment createFragment() {
        if (!ApiHolder.isActivated()) {
            logger.log("IbKeyNewPasswordController: IB Key not activated, session " + sessionId, true);
        }
        return new IbKeyUnavailablePage();
    }
}
