/*
 * Supplies the app-side hooks of the base connection logic: settings, login host, timing and
 * logging are read from and written to the persistent config or the session facade, and sockets
 * for pings and connections are created here. startConnectLogic builds the instance and registers
 * it as the shared one, setting the hot-backup flag first when that is allowed. parseDn is a
 * static helper the certificate dialog uses to split distinguished names into key/value pairs.
 */
package cylerel.shared.app;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectParams;

import control.Control;
import control.ControlFlags;
import cylerel.shared.persistent.PersistentConfig;
import app.broker.AppServices;
import util.ExpandedRowKey;
import utils.ClientIdentity;
import utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ConnectLogic extends BaseConnectLogic {
    public ConnectLogic(boolean hotbackup) {
        super(hotbackup, ClientIdentity.getInstance().isTablet());
    }

    @Override
    public String readSetting(String name) {
        return PersistentConfig.instance.getNearestServerValue(name);
    }

    @Override
    public void saveSetting(String val) {
        AppServices.getSessionFacade().saveValue(val);
    }

    @Override
    public boolean isOfflineMode() {
        // When secure connect is suppressed this always reports false; otherwise it follows the
        // stored secure-connect setting.
        return isSecureConnectSuppressed() ? false : PersistentConfig.instance.isUseNsSecureConnect();
    }

    @Override
    public String getUserName() {
        return PersistentConfig.instance.getLastLoginHost();
    }

    @Override
    public boolean isFeatureEnabled(String key) {
        return PersistentConfig.instance.isSslRequired(key);
    }

    @Override
    public void saveUserName(String name) {
        PersistentConfig.instance.setLastLoginHost(name);
    }

    @Override
    public boolean hasFlag(String key) {
        return AppServices.getSessionFacade().hasValue(key);
    }

    @Override
    public long getLastConnectTime() {
        return PersistentConfig.instance.getLastLoginTime();
    }

    @Override
    public boolean isLoggingEnabled() {
        return AppServices.getSessionFacade().isLoggingEnabled();
    }

    @Override
    public long getPingTimeout() {
        // Returns the time stored by markConnectTime, since both use the last-ping-time setting.
        return PersistentConfig.instance.getLastPingTime();
    }

    @Override
    public void logEvent(String logCat, String logMess, long debugLevel) {
        AppServices.getSessionFacade().logEvent(logCat, logMess, debugLevel);
    }

    @Override
    public void markConnectTime() {
        // Stores the current wall-clock time in milliseconds, which getPingTimeout later returns.
        long currentTimeMillis = System.currentTimeMillis();
        PersistentConfig.instance.setLastPingTime(currentTimeMillis);
    }

    /**
     * If building the custom factory for the host throws an IOException, the error is logged and
     * the platform default SSL socket factory is used instead.
     */
    public static SocketFactory getSocketFactory(String hostName) {
        try {
            return HostnameVerifier.createSocketFactory(hostName);
        } catch (IOException e) {
            LogUtils.logErrorWithCause("unable to create custom sslSocketFactory (will use default SSLSocketFactory): " + e, e);
            return SSLSocketFactory.getDefault();
        }
    }

    @Override
    public boolean pingServer(ExpandedRowKey server) {
        // Reports true only if a connect within 5000 milliseconds succeeds; any IOException,
        // whether from socket creation or from connecting, leaves the result false.
        boolean connectedWithNoErrors = false;
        Socket pingSocket = null;
        try {
            ConnectParams params = new ConnectParams("PingParams", server.getHost(), server.getPort(),  Control.getInstance().isConnectionDropped(), false);
            pingSocket = createSocket2(params);
            InetSocketAddress remoteAddress = new InetSocketAddress(params.getHost(), params.getPort());
            pingSocket.connect(remoteAddress, 5000);
            connectedWithNoErrors = true;
        } catch (IOException e) {
        } catch (Throwable th) {
            // Any other throwable closes the socket and is rethrown, so the socket is released on
            // every exit path.
            if (pingSocket != null) {
                try {
                    pingSocket.close();
                } catch (IOException e2) {
                }
            }
            throw th;
        }
        // The socket is opened only to test reachability and is closed whether or not the connect
        // worked.
        if (pingSocket != null) {
            try {
                pingSocket.close();
            } catch (IOException e3) {
            }
        }
        return connectedWithNoErrors;
    }

    /**
     * The hot-backup flag is set on the control before the instance is created and registered,
     * from the same stored setting that is passed to the constructor.
     */
    public static void startConnectLogic() {
        boolean isHotbackupEnabled = PersistentConfig.instance.isAllowHotbackup();
        if (isHotbackupEnabled) {
            Control.getInstance().pinRequired().set(ControlFlags.HOTBACKUP);
        }
        BaseConnectLogic connectLogic = new ConnectLogic(isHotbackupEnabled);
        BaseConnectLogic.setInstance(connectLogic);
    }

    /**
     * Non-secure parameters get an unconnected plain socket, and secure ones get an unconnected
     * socket from the host-specific SSL factory; callers connect it themselves, as pingServer
     * does.
     */
    public static Socket createSocket2(ConnectParams params) throws IOException {
        if (!params.isSecure()) {
            if (LogUtils.isExtLogEnabled()) {
                LogUtils.logWithFlag("using plain socket", true);
            }
            return new Socket();
        }
        SocketFactory sf = getSocketFactory(params.getHost());
        return sf.createSocket();
    }

    /**
     * Splits on commas and rejoins any following part that lacks "=" onto the previous part,
     * without the comma. For example, "CN=Ann, O=Foo, Inc" splits into "CN=Ann", " O=Foo" and "
     * Inc", which become CN -> "Ann" and O -> "Foo Inc". A later duplicate key overwrites an
     * earlier one. The first part must contain "=", otherwise substring(0, -1) throws.
     */
    public static Map<String, String> parseDn(String s) {
        Map<String, String> map = new HashMap<String, String>();

        String[] sl = s.split(",", -1);
        for (int i = 0; i < sl.length; i++) {
            String item = sl[i];

            // a part without "=" belongs to the value of the previous part
            while (i < sl.length - 1 && sl[i + 1].indexOf("=") < 0) {
                item += sl[i + 1];
                i++;
            }

            int sep = item.indexOf("=");
            String key = item.substring(0, sep);
            String val = item.substring(sep + 1);
            map.put(cleanValue(key), cleanValue(val));
        }
        return map;
    }

    public static String cleanValue(String s) {
        // Quotes become spaces and only the ends are trimmed, so a value wrapped in double quotes
        // becomes the bare text, while a quote inside the value leaves a space.
        s = s.replace('"', ' ');
        return s.trim();
    }
}
