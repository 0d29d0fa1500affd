package cylerel.shared.app;

import android.util.Log;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL set-up of the app's connections: the socket factory secure connections use, whose
 * trust manager reports a server certificate that fails the check to CertificateProblems (the
 * login then shows it) before refusing it. sslInitializer, when installed, is run to (re)do the
 * SSL choice on the login screen.
 */
public abstract class SslSupport {

    public static volatile Runnable sslInitializer;
    public static volatile SSLSocketFactory s_socketFactory;
    public static volatile boolean s_reportProblems = true;

    /**
     * Sets up the socket factory. context: the SSL context to use (null: a TLS context of this
     * class); reportProblems: untrusted certificates go to CertificateProblems; trustManager: the
     * manager deciding trust (null: the platform's).
     */
    public static synchronized void init(SSLContext context, boolean reportProblems, X509TrustManager trustManager) {
        s_reportProblems = reportProblems;
        try {
            SSLContext ctx = context;
            if (ctx == null) {
                X509TrustManager base = trustManager != null ? trustManager : platformTrustManager();
                ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{new ReportingTrustManager(base)}, null);
            }
            s_socketFactory = ctx.getSocketFactory();
        } catch (Exception e) {
            Log.e("aTws", "SslSupport.init failed, the default SSL factory is used: " + e, e);
            s_socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    public static SSLSocketFactory socketFactory() {
        SSLSocketFactory f = s_socketFactory;
        return f != null ? f : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /** Runs the installed SSL initializer (if any); false when none is installed. */
    public static boolean requestSslSetup() {
        Runnable r = sslInitializer;
        if (r != null) {
            r.run();
            return true;
        }
        return false;
    }

    public static X509TrustManager platformTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    /** Trusts what base trusts; a refused server certificate is reported first. */
    public static class ReportingTrustManager extends X509ExtendedTrustManager {
        public final X509TrustManager base;

        public ReportingTrustManager(X509TrustManager base) {
            this.base = base;
        }

        public void checkServer(X509Certificate[] chain, String authType, String host) throws CertificateException {
            try {
                base.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (s_reportProblems) {
                    CertificateProblems.report(host, chain != null && chain.length > 0 ? chain[0] : null, e.getMessage());
                }
                throw e;
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            String host = socket instanceof SSLSocket && ((SSLSocket) socket).getHandshakeSession() != null
                    ? ((SSLSocket) socket).getHandshakeSession().getPeerHost() : null;
            checkServer(chain, authType, host);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkServer(chain, authType, engine != null ? engine.getPeerHost() : null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkServer(chain, authType, null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            base.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            base.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            base.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return base.getAcceptedIssuers();
        }
    }
}
