package api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import IBKeyApi.IBKeyClient;
import IBKeyApi.IPlatformAccessor;
import IBKeyApi.KeyCallbackError;

import keyerror.KeyErrorInfo;

import tasks.NamedTask;

/**
 * Holds the app's IB Key client. The IB Key SDK is not part of this build, so the client held is a
 * stand-in that has no keys: IB Key is not enabled or activated, and every call fails with
 * APP_NOT_ACTIVATED.
 */
public final class ApiHolder {

    /** The result of an upload to the IB Key server: empty on success, else the error. */
    public static class UploadResult {
        public final KeyErrorInfo error;

        public UploadResult(KeyErrorInfo error) {
            this.error = error;
        }

        public boolean hasError() {
            return error != null;
        }

        public KeyErrorInfo getError() {
            return error;
        }
    }

    /**
     * One call to the key client, run on a background thread. perform() does the call and calls
     * complete() when it succeeded, which runs createNotifyTask()'s task on the UI thread.
     */
    public abstract static class KeyAction {
        public final String name;
        public final IBKeyClient api;

        public KeyAction(String name, IBKeyClient api) {
            this.name = name;
            this.api = api;
        }

        public abstract void perform(IBKeyClient api);

        public abstract NamedTask createNotifyTask();

        public void start() {
            Thread t = new Thread(() -> {
                try {
                    perform(api);
                } catch (RuntimeException e) {
                    Log.e("aTws", "IB Key action " + name + " failed", e);
                }
            }, "KeyAction " + name);
            t.setDaemon(true);
            t.start();
        }

        public void complete() {
            NamedTask task = createNotifyTask();
            if (task != null) {
                new Handler(Looper.getMainLooper()).post(task);
            }
        }
    }

    /** The client used while no IB Key SDK is installed. */
    static final class NoKeyClient implements IBKeyClient {
        @Override
        public void updateAllowedFeatures(String user, ErrorCallback onError) {
            if (onError != null) {
                onError.onError(KeyCallbackError.APP_NOT_ACTIVATED);
            }
        }

        @Override
        public boolean isActivated(String accountId) {
            return false;
        }

        @Override
        public boolean isConfiguring(IBKeyApi.IPlatformAccessor accessor) {
            return false;
        }

        @Override
        public void getContactUsHtml(boolean debug, String sourceKey, String language, keyapi.HtmlCallback callback) {
            callback.fail(KeyCallbackError.APP_NOT_ACTIVATED);
        }
    }

    private static final ApiHolder s_instance = new ApiHolder();
    private static final IBKeyClient NO_KEY_CLIENT = new NoKeyClient();

    private static volatile IBKeyClient s_client;
    private static volatile String s_currentUser;
    public static volatile boolean s_loggingEnabled;
    public static volatile boolean s_debugLogEnabled;

    private ApiHolder() {
    }

    public static ApiHolder instance() {
        return s_instance;
    }

    public static boolean isEnabled() {
        return s_client != null;
    }

    public static boolean isActivated() {
        IBKeyClient client = s_client;
        return client != null && client.isActivated(null);
    }

    public static IBKeyClient getApi() {
        IBKeyClient client = s_client;
        return client != null ? client : NO_KEY_CLIENT;
    }

    public static IBKeyClient api() {
        return getApi();
    }

    public static IBKeyClient requireApi() {
        return getApi();
    }

    public static IBKeyClient current() {
        return getApi();
    }

    public static String currentUser() {
        return s_currentUser;
    }

    /** The log tag of an IB Key screen or flow code. */
    public static String tag(String code) {
        return "IBKEY_" + code;
    }

    public static boolean isLoggingEnabled() {
        return s_loggingEnabled;
    }

    public static boolean isDebugLogEnabled() {
        return s_debugLogEnabled;
    }

    /** The platform's accessor, as the host environment builds it. */
    public IPlatformAccessor platformAccessor() {
        return app.secure.SecureStorage.instance().getPlatformAccessor();
    }
}
