package cylerel.shared.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters the app was started with from a link (a TWS link in the launch intent or in a
 * push message): which startup mode it asks for and its query parameters. The startup screens
 * read the mode to decide whether a login is needed first and where to go afterwards.
 *
 * A link names its mode by its host, e.g. "tws://direct_debit?...". The parameters stay until
 * they are consumed (used by the login), reset or the login is stopped.
 */
public class AppStartupParamsMgr {

    /** Whether the mode needs a logged in session. */
    public enum LoginMode {
        LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED,
        NO_LOGIN_REQUIRED_DROP_TO_WELCOME
    }

    /** Implemented by screens that handle a startup mode while nobody is logged in. */
    public interface StartupModeHost {
        void processNotLoggedInStartupMode(StartupMode mode);
    }

    public enum StartupMode {
        /** Login with the authentication code of a delegated ("DH") authentication. */
        DH_AUTHENTICATION("dh_auth", LoginMode.LOGIN_REQUIRED, false, null),
        /** Confirmation of the user's e-mail: shown after the welcome screen. */
        EMAIL_VERIFICATION("email_verification", LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME, false, null),
        /** A promotion notification opened: the welcome screen shows the promotion. */
        PROMOTION_NOTIFICATION("promotion", LoginMode.NO_LOGIN_REQUIRED, true, null),
        /** Review of direct debits: opens the direct debit screen. */
        DIRECT_DEBIT("direct_debit", LoginMode.NO_LOGIN_REQUIRED, true, "cylerel.activity.ibkey.directdebit.IbKeyDdActivity"),
        /** Any other link: needs a login, then the link is opened. */
        OPEN_LINK("open", LoginMode.LOGIN_REQUIRED, false, null);

        public final String m_codeName;
        public final LoginMode m_loginMode;
        public final boolean m_inAppNotification;
        public final String m_activityClassName;

        StartupMode(String codeName, LoginMode loginMode, boolean inAppNotification, String activityClassName) {
            m_codeName = codeName;
            m_loginMode = loginMode;
            m_inAppNotification = inAppNotification;
            m_activityClassName = activityClassName;
        }

        /** The mode a link asks for; null when it names no mode. */
        public static StartupMode mode(Uri uri, Map params) {
            if (uri == null) {
                return null;
            }
            String host = uri.getHost();
            if (host == null) {
                // a promotion notification's link (NotificationUtils.postPromotionNotification) has no host, only its parameters
                return uri.isHierarchical() && uri.getQueryParameter("pushPromoAction") != null ? PROMOTION_NOTIFICATION : null;
            }
            host = host.toLowerCase(Locale.US);
            for (StartupMode m : values()) {
                if (m.m_codeName.equals(host)) {
                    return m;
                }
            }
            return OPEN_LINK;
        }

        public static StartupMode fromName(String name) {
            for (StartupMode m : values()) {
                if (m.name().equals(name) || m.m_codeName.equals(name)) {
                    return m;
                }
            }
            return null;
        }

        public String codeName() {
            return m_codeName;
        }

        public LoginMode loginMode() {
            return m_loginMode;
        }

        public boolean isAvailable() {
            return true;
        }

        /** The mode can be offered as an in-app notification while the app runs. */
        public boolean handlesInAppNotification() {
            return m_inAppNotification;
        }

        public boolean autoLoginAllowed() {
            return m_loginMode != LoginMode.NO_LOGIN_REQUIRED_DROP_TO_WELCOME;
        }

        /** A login screen already open is restarted for the mode (to carry its parameters). */
        public boolean restartLoginActivity() {
            return m_loginMode == LoginMode.LOGIN_REQUIRED;
        }

        /** The login screen changes for the mode (e.g. hides the mode chooser). */
        public boolean customizeLoginScreen() {
            return this == DH_AUTHENTICATION;
        }

        public boolean loginModeChooserEnabled() {
            return !customizeLoginScreen();
        }

        /** Shows the mode as an in-app notification; false when it cannot. */
        public boolean showInAppNotification(Activity activity, Uri uri) {
            if (!m_inAppNotification || activity == null) {
                return false;
            }
            instance().processLink(uri, null);
            proceedInMode(activity);
            return true;
        }

        public void proceedInMode(Activity activity) {
            proceedInMode(activity, (Runnable) null);
        }

        /** Goes where the mode leads, then runs onDone (if any). */
        public void proceedInMode(Activity activity, Runnable onDone) {
            if (m_activityClassName != null && activity != null) {
                Intent intent = new Intent();
                intent.setClassName(activity, m_activityClassName);
                Uri uri = instance().m_uri;
                if (uri != null) {
                    intent.setData(uri);
                }
                intent.putExtra("cylerel.startup-mode.name", name());
                activity.startActivity(intent);
            }
            if (onDone != null) {
                onDone.run();
            }
        }

        /** Proceeds with the link and flags carried in args ("uri": the link). */
        public void proceedInMode(Activity activity, Bundle args) {
            Uri uri = args != null ? args.getParcelable("uri") : null;
            if (uri != null) {
                instance().processLink(uri, null);
            }
            proceedInMode(activity);
        }
    }

    /** The parameters of a delegated authentication link. */
    public static class DhParams {
        public final String m_authCode;

        public DhParams(String authCode) {
            m_authCode = authCode;
        }

        public String getAuthCode() {
            return m_authCode;
        }
    }

    public static final AppStartupParamsMgr s_instance = new AppStartupParamsMgr();

    public volatile StartupMode m_mode;
    public volatile Uri m_uri;
    public final Map<String, String> m_params = new LinkedHashMap<>();
    public volatile boolean m_autoLoginSuppressed;

    public static AppStartupParamsMgr instance() {
        return s_instance;
    }

    /** Takes the startup link of a launch intent, if it has one. */
    public static boolean processIntent(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null) {
            return false;
        }
        return instance().processLink(uri, null);
    }

    /** Remembers the link and the mode it asks for; false when it names no mode. */
    public boolean processLink(Uri uri, Map params) {
        StartupMode mode = StartupMode.mode(uri, params);
        if (mode == null) {
            return false;
        }
        synchronized (m_params) {
            m_params.clear();
            for (String name : uri.getQueryParameterNames()) {
                m_params.put(name, uri.getQueryParameter(name));
            }
            if (params != null) {
                for (Object o : params.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    m_params.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            }
        }
        m_uri = uri;
        m_mode = mode;
        m_autoLoginSuppressed = !mode.autoLoginAllowed();
        Log.i("aTws", "AppStartupParamsMgr: startup mode " + mode + " from " + uri.getScheme() + "://" + uri.getHost());
        return true;
    }

    /** The parameters of the link the app was opened with. */
    public Map<String, String> appOpenParams() {
        synchronized (m_params) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(m_params));
        }
    }

    public String param(String name) {
        synchronized (m_params) {
            return m_params.get(name);
        }
    }

    public static StartupMode getStartupMode() {
        return s_instance.m_mode;
    }

    public static StartupMode startupMode() {
        return getStartupMode();
    }

    public static boolean isStartupMode(StartupMode mode) {
        return mode != null && mode == s_instance.m_mode;
    }

    public static boolean hasStartupParams() {
        return s_instance.m_mode != null;
    }

    /** Started from a link of another app: back from the login screen leaves the app. */
    public static boolean isExitMode() {
        return hasStartupParams();
    }

    public static boolean isAutoLoginSuppressed() {
        return s_instance.m_autoLoginSuppressed;
    }

    /** Push types (promotion campaigns) are not posted while a startup link is in progress. */
    public static boolean isPushTypeAllowed(String pushType) {
        StartupMode mode = s_instance.m_mode;
        return mode == null || !mode.codeName().equals(pushType);
    }

    public static DhParams getDhParams() {
        String code = s_instance.param("code");
        if (code == null) {
            code = s_instance.param("auth_code");
        }
        return new DhParams(code);
    }

    /** The mode is done with but its parameters are kept. */
    public static void resetStartupMode() {
        s_instance.m_mode = null;
    }

    /** The login used the parameters: forget them. */
    public static void consumeStartupParams() {
        reset();
    }

    public static void reset() {
        AppStartupParamsMgr m = s_instance;
        m.m_mode = null;
        m.m_uri = null;
        m.m_autoLoginSuppressed = false;
        synchronized (m.m_params) {
            m.m_params.clear();
        }
    }

    /** A login asked for by the startup link was stopped: the link is dropped. */
    public static void onLoginStopped(Object reason) {
        if (hasStartupParams()) {
            Log.i("aTws", "AppStartupParamsMgr: login stopped (" + reason + "), startup params dropped");
            reset();
        }
    }
}
