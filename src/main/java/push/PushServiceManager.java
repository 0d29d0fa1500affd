package push;

import com.ibpush.service.PushServiceRequest;
import com.ibpush.service.TwsPushConnectionHandler;

import cylerel.app.TwsApp;
import pushmessages.PushMessageStore;
import stubs.IbPushServer;

/**
 * Runs the IB Push connection (stand-in server: stubs.IbPushServer). It runs only while IB Push
 * is allowed and Google messaging cannot be used (unavailable, or the fall-back period after a
 * connectivity failure). Pushed messages go to the TWS push message store.
 */
public class PushServiceManager implements IbPushServer.Client, TwsPushConnectionHandler {
    private final TwsApp m_app;
    private volatile boolean m_connected;

    public PushServiceManager(TwsApp app) {
        m_app = app;
    }

    public static boolean shouldStart(TwsApp app, boolean checkGcm) {
        return getNotStartedReason(app, checkGcm) == null;
    }

    /**
     * Why the service does not start, or null when it should.
     */
    public static String getNotStartedReason(TwsApp app) {
        String reason = getNotStartedReason(app, true);
        return reason != null ? reason : "none";
    }

    private static String getNotStartedReason(TwsApp app, boolean checkGcm) {
        if (app == null) {
            return "no application";
        }
        if (!PushRegistrationManager.isIbPushAllowed()) {
            return "IB Push is not enabled";
        }
        // Probes Play services (and honours the IB Push fall-back period): before this, the
        // availability is the unchecked default AVAILABLE at the app's start.
        if (checkGcm && PushRegistrationManager.isGooglePlayServicesAvailable()) {
            return "Google messaging is available";
        }
        return null;
    }

    public synchronized void start(PushServiceRequest request) {
        if (!m_connected) {
            IbPushServer.connect(this);
            m_connected = true;
            IbPushServiceManager.setIbPushActive(true);
        }
    }

    public synchronized void disconnect() {
        if (m_connected) {
            IbPushServer.disconnect(this);
            m_connected = false;
        }
    }

    public synchronized void stop() {
        disconnect();
        IbPushServiceManager.setIbPushActive(false);
    }

    /**
     * Sends a text request on the push connection; returns the answer, or why it was not sent.
     */
    public String sendRequest(String request) {
        if (!m_connected) {
            return "IB Push is not connected";
        }
        return IbPushServer.request(request);
    }

    @Override
    public void onPush(IbPushServer.Message message) {
        PushMessageStore.getInstance().add(message.title, message.text, System.currentTimeMillis());
    }
}
