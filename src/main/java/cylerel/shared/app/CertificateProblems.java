package cylerel.shared.app;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where a server certificate the app does not trust is reported (by the SSL trust manager of
 * SslSupport); the login shows the problem to the user.
 */
public class CertificateProblems {

    public interface Listener {
        void onCertificateProblem(String serverHost, X509Certificate badCertificate, String errMsg);
    }

    public static final List<Listener> s_listeners = new CopyOnWriteArrayList<>();

    public static void register(Listener listener) {
        if (listener != null && !s_listeners.contains(listener)) {
            s_listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        s_listeners.remove(listener);
    }

    /** Tells every listener; false when nobody listens. */
    public static boolean report(String serverHost, X509Certificate badCertificate, String errMsg) {
        for (Listener l : s_listeners) {
            l.onCertificateProblem(serverHost, badCertificate, errMsg);
        }
        return !s_listeners.isEmpty();
    }
}
