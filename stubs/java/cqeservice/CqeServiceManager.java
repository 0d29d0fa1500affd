package cqeservice;

import android.app.Activity;

import java.util.Map;

import cylerel.activity.selectcontract.ResultCallback;

/**
 * STAND-IN for the content (CQE) service client: the outside service that explains order messages
 * and warnings in more detail cannot be reached from this build. No service is available, so the
 * order screens show their plain texts (OrderBaseActivity.canRequestCqe is false), and a request
 * made anyway fails at once with a reason.
 */
public final class CqeServiceManager {
    private static final CqeServiceManager s_instance = new CqeServiceManager();

    private CqeServiceManager() {
    }

    public static CqeServiceManager instance() {
        return s_instance;
    }

    /** Whether the service with this id can be asked; none can in the stand-in. */
    public boolean isServiceAvailable(String serviceId) {
        return false;
    }

    /**
     * Asks the service for the message of serviceId with these parameters (and extra headers) and
     * the token the server gave; the callback gets a CqeMessage or a failure reason.
     */
    public void requestMessage(Activity activity, String serviceId, Map params, Map headers, String cqeToken, ResultCallback callback) {
        if (callback != null) {
            callback.onFail("CQE service '" + serviceId + "' is not available");
        }
    }
}
