package cylerel.shared.app;

import android.app.Activity;
import android.app.AlertDialog;

import com.connection.auth2.AuthEvents;
import com.connection.auth2.AuthFlags;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.MobileAuthManager;
import com.connection.auth2.MobileAuthParams;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.broker.AppServices;
import control.Control;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.login.LoginController;
import cylerel.shared.activity.login.LoginFlow;
import login.LoginCredentials;

/**
 * The login flow's bookkeeping for its host (the login subscription): the server's current auth
 * request, who wants to hear that authentication ended, the demo users' e-mail confirmations,
 * and the certificate problem prompt. It is also the login controller the screens start logins
 * through.
 */
public class LoginCallbacks implements LoginController, LoginFlow {

    /** Shows a server certificate the connection does not trust. */
    public class CertificateHandler {
        public void showCertificateProblem(String serverHost, X509Certificate badCertificate, String errMsg) {
            final Activity activity = host.activity();
            if (activity == null) {
                return;
            }
            final String text = serverHost + "\n" + errMsg;
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(serverHost)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        }
    }

    private final AsyncHost host;
    private final StatefulSubscriptionActivity subscription;
    private final List<AuthEvents.Listener> authListeners = new CopyOnWriteArrayList<>();
    private final Map<String, UserDemoMailConfirmation.State> demoMail = new ConcurrentHashMap<>();
    private final CertificateHandler certificateHandler = new CertificateHandler();
    private volatile AuthProcessor authProcessor;

    public LoginCallbacks(AsyncHost host, StatefulSubscriptionActivity subscription) {
        this.host = host;
        this.subscription = subscription;
    }

    /** A new login flow starts: no auth request is pending. */
    public void init() {
        authProcessor = null;
        AuthFlags.resetSelection();
    }

    public void addAuthListener(AuthEvents.Listener listener) {
        authListeners.add(listener);
    }

    public AuthProcessor authProcessor() {
        return authProcessor;
    }

    public void setAuthProcessor(AuthProcessor processor) {
        authProcessor = processor;
    }

    /** Logged in: the auth params are the session's, and authentication listeners are told. */
    public void onLogin(MobileAuthParams params) {
        if (params != null) {
            MobileAuthManager.setParams(params);
        }
        authProcessor = null;
        for (AuthEvents.Listener l : authListeners) {
            l.onAuthenticated();
        }
    }

    public boolean hasSession() {
        Control control = Control.getInstance();
        return control.isLoggedIn() && control.getSessionToken() != null;
    }

    /** The login's credentials allow a read-only session. */
    public boolean canUseReadOnly() {
        return LoginCredentials.isReadOnlyAllowed(host.getLoginCredentials());
    }

    public UserDemoMailConfirmation.State demoMailState(String userName) {
        UserDemoMailConfirmation.State s = userName != null ? demoMail.get(userName) : null;
        return s != null ? s : UserDemoMailConfirmation.State.NOT_REQUESTED;
    }

    public void onDemoMailConfirmation(UserDemoMailConfirmation confirmation) {
        if (confirmation != null && confirmation.userName() != null) {
            demoMail.put(confirmation.userName(), confirmation.state());
        }
    }

    public CertificateHandler getCertificateHandler() {
        return certificateHandler;
    }

    // ---- LoginController: the session runs the logins

    @Override
    public void startDemoLogin(LoginCredentials credentials) {
        AppServices.getSessionFacade().getLoginController().startDemoLogin(credentials);
    }

    @Override
    public void startRestAuth(String authCode) {
        AppServices.getSessionFacade().getLoginController().startRestAuth(authCode);
    }

    @Override
    public ModeChooserState getModeChooserState() {
        return AppServices.getSessionFacade().getLoginController().getModeChooserState();
    }
}
