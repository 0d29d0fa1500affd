package cylerel.shared.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Secure sockets to a server whose certificate must name the host connected to: the sockets come
 * from the app's SSL set-up (SslSupport) and check the host name during the TLS handshake.
 */
public class HostnameVerifier {

    /** The DNS names of the certificate's subject alternative names (empty when it has none). */
    public static String[] getAltNames(java.security.cert.X509Certificate cert) {
        java.util.List<String> names = new java.util.ArrayList<>();
        try {
            java.util.Collection<java.util.List<?>> entries = cert.getSubjectAlternativeNames();
            if (entries != null) {
                for (java.util.List<?> entry : entries) {
                    // entry: [type, value]; type 2 is a DNS name
                    if (entry.size() > 1 && Integer.valueOf(2).equals(entry.get(0))) {
                        names.add(String.valueOf(entry.get(1)));
                    }
                }
            }
        } catch (java.security.cert.CertificateParsingException e) {
            android.util.Log.w("aTws", "HostnameVerifier.getAltNames: " + e);
        }
        return names.toArray(new String[0]);
    }

    public static SocketFactory createSocketFactory(String hostName) throws IOException {
        if (hostName == null || hostName.isEmpty()) {
            throw new IOException("no host name to verify");
        }
        return new VerifyingFactory(SslSupport.socketFactory());
    }

    /** Turns on host name checking on every socket it makes. */
    public static class VerifyingFactory extends SocketFactory {
        public final SSLSocketFactory base;

        public VerifyingFactory(SSLSocketFactory base) {
            this.base = base;
        }

        public static Socket verifying(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return verifying(base.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return verifying(base.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return verifying(base.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return verifying(base.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return verifying(base.createSocket(address, port, localAddress, localPort));
        }
    }
}
