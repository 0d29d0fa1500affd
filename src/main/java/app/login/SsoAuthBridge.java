/*
 * Implements SsoHost by adapting app-wide singletons such as PersistentConfig, BaseClient,
 * BaseUIUtil, Analytics and UarDataManager to the login library's interface. Most methods delegate
 * in one line. The state it holds is a settings store, two state holders, the replaceable session
 * callbacks and the last SSO listener. encodeToken and decodeToken are inverses: UTF-8 bytes are
 * encrypted with the client key store and carried as Base64 text plus a hash. requestSsoParams
 * wraps the caller's callbacks in a listener that reports invalid parameters as an error.
 */
package app.login;

import android.util.Base64;

import app.uar.UarDataManager;

import com.connection.auth2.EncodedToken;
import com.connection.auth2.EncryptedToken;
import com.connection.auth2.XYZSessionTokenType;

import control.SettingsStore;
import control.StateController;

import cylerel.app.TwsApp;
import cylerel.impact.userapplstatus.UserApplicationStateManager;
import cylerel.shared.app.Analytics;
import cylerel.shared.app.AppBuildInfo;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.uar.UserAccessRight;
import cylerel.shared.util.BaseUIUtil;

import login.LoginCredentials;

import fields.ResourceIds;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoParamsCallback;

import state.ConnectionStateHolder;
import state.SessionStateHolder;
import state.SettingsStoreImpl;

import util.StringUtils;

import utils.DefaultSsoCallbacks;
import utils.ListSorterInterface;
import utils.LogUtils;
import utils.SsoHost;

/**
 * SsoHost implementation
 */
public class SsoAuthBridge implements SsoHost {
    /**
     * Starts as DefaultSsoCallbacks; setListSorter replaces it, and getSessionCallbacks returns
     * whatever was set last.
     */
    private ListSorterInterface sessionCallbacks = new DefaultSsoCallbacks();
    private final SettingsStore settingsStore = new SettingsStoreImpl();
    /**
     * The connection and session holders are created once per bridge, and their getters return the
     * same instances on every call, so all callers share this state.
     */
    private final ConnectionStateHolder connectionState = new ConnectionStateHolder();
    private final SessionStateHolder sessionState = new SessionStateHolder();
    /**
     * Holds the most recent SSO listener; each requestSsoParams call replaces it.
     */
    private RestWebAppSsoParamsMgr.ISsoParametersListener ssoListener;

    @Override
    public String sanitize(String userName) {
        return BaseUIUtil.sanitize(userName);
    }

    /**
     * Encrypts the token and returns it Base64 encoded together with its hash
     */
    @Override
    public EncodedToken encodeToken(String rawToken) {
        // Holds the token's UTF-8 bytes. It stays null for a null or empty token, or when encoding
        // throws, and the method then returns null without touching the key store.
        byte[] hexToken = null;
        try {
            if (StringUtils.isNotEmpty(rawToken)) {
                hexToken = rawToken.getBytes("UTF-8");
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        if (hexToken == null) {
            return null;
        }
        // The hash is kept next to the Base64 text so decodeToken can rebuild the EncryptedToken
        // before decrypting.
        EncryptedToken token = BaseClient.getInstance().getKeyStore().encrypt(hexToken, XYZSessionTokenType.K_IN_MEMORY);
        // Base64.DEFAULT adds line breaks to long output; decodeToken decodes with the same flag,
        // which accepts them.
        String encoded = Base64.encodeToString(token.getBytes(), Base64.DEFAULT);
        return new EncodedToken(token.getHash(), encoded);
    }

    @Override
    public void logAbFeatures() {
        Analytics.logEvent(Analytics.Event.AB_FEATURES);
    }

    @Override
    public void setListSorter(ListSorterInterface sessionCallbacks) {
        this.sessionCallbacks = sessionCallbacks;
    }

    @Override
    public boolean isImpactBuildSimulation() {
        return PersistentConfig.instance.isImpactBuildSimulation();
    }

    /**
     * Requests REUTERS2 SSO parameters and reports them to the callbacks
     */
    @Override
    public void requestSsoParams(final SsoParamsCallback callbacks, boolean clearCache) {
        ssoListener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            @Override
            public void onParams(RestWebAppSsoParamsMgr.SsoParams params) {
                // Invalid parameters go through this listener's own onError with MISCONFIGURATION.
                // Because onError forwards only the message, callers never see the error code.
                if (params.isValid()) {
                    callbacks.onSuccess(params.getToken(), params.getParams());
                } else {
                    onError("Token in invalid", RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode.MISCONFIGURATION);
                }
            }

            @Override
            public void onError(String errorMess, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode) {
                callbacks.onError(errorMess);
            }
        };
        // The request always uses the application context and the REUTERS2 type; clearCache is
        // passed through unchanged.
        RestWebAppSsoParamsMgr.requestSsoParams(TwsApp.getInstance().getApplicationContext()
                , RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener, clearCache);
    }

    @Override
    public String getSimulatedPushProtocol() {
        return PersistentConfig.instance.getSimulatedGooglePushProtocol();
    }

    @Override
    public boolean isForexAccount() {
        return BaseClient.isForexAccount();
    }

    @Override
    public CharSequence formatHtml(String string) {
        return BaseUIUtil.fromHtml(string);
    }

    @Override
    public void setUpgradeTokenHashes(boolean b) {
        PersistentConfig.instance.setUpgradeToShortTokenHashes(b);
    }

    /**
     * Decrypts a Base64 encoded token
     */
    @Override
    public String decodeToken(EncodedToken token) {
        // Returns null for a null token, for a failed decryption that yields null, and when
        // building the string throws.
        if (token == null) return null;
        byte r[] = Base64.decode(token.getEncoded(), Base64.DEFAULT);
        EncryptedToken encrypted = new EncryptedToken(r, token.getHash());
        EncryptedToken decrypted = BaseClient.getInstance().getKeyStore().decrypt(encrypted);
        String rawToken = null;
        if (decrypted != null) {
            byte[] hexToken = decrypted.getBytes();
            try {
                rawToken = new String(hexToken, 0, hexToken.length, "UTF-8");
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
        return rawToken;
    }

    @Override
    public boolean isHsbcSimulation() {
        return PersistentConfig.instance.isPartnerBuildSimulation();
    }

    @Override
    public boolean isCcpPasswordSimulated() {
        // Simulation is honoured only in debug builds; release builds always report false.
        return AppBuildInfo.isDebugBuild() && PersistentConfig.instance.isSimulateCcpPwdLogin();
    }

    /**
     * Always turn on sso
     */
    @Override
    public boolean isSsoEnabled() {
        // Returns true without consulting any setting.
        return true;
    }


    @Override
    public StateController getConnectionState() {
        return connectionState;
    }

    @Override
    public StateController getSessionState() {
        return sessionState;
    }

    @Override
    public void resetUserAppState() {
        UserApplicationStateManager.getInstance().reset();
    }

    @Override
    public boolean isTaxBasisPermitted() {
        return UarDataManager.instance.isPermitted(UserAccessRight.TAX_BASIS_DECLARATION);
    }

    @Override
    public String getClientKey() {
        return BaseClient.getInstance().getEncryptedClientName();
    }

    @Override
    public boolean isUpgradeTokenHashes() {
        return PersistentConfig.instance.isUpgradeToShortTokenHashes();
    }

    @Override
    public void runOnUi(Runnable runnable) {
        BaseUIUtil.runOnUiThread(runnable);
    }

    @Override
    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    @Override
    public boolean isGlobalTraderSimulation() {
        return PersistentConfig.instance.isGlobalTraderSimulation();
    }

    @Override
    public boolean hasValidCredentials(LoginCredentials credentials) {
        return LoginCredentials.isValid(credentials);
    }

    @Override
    public ListSorterInterface getSessionCallbacks() {
        return sessionCallbacks;
    }
}
