package utils;

import com.connection.auth2.EncodedToken;

import control.SettingsStore;
import control.StateController;

import login.LoginCredentials;

import ssoserver.SsoParamsCallback;

/**
 * What the session and single-sign-on code asks of the app it runs in (the app's SsoAuthBridge
 * answers): token encryption through the key store, the app's simulation switches, the SSO
 * parameters request, the UI thread, and the session's state holders.
 */
public interface SsoHost {

    String sanitize(String userName);

    EncodedToken encodeToken(String rawToken);

    String decodeToken(EncodedToken token);

    void logAbFeatures();

    void setListSorter(ListSorterInterface sessionCallbacks);

    ListSorterInterface getSessionCallbacks();

    boolean isImpactBuildSimulation();

    void requestSsoParams(SsoParamsCallback callbacks, boolean clearCache);

    String getSimulatedPushProtocol();

    boolean isForexAccount();

    CharSequence formatHtml(String string);

    void setUpgradeTokenHashes(boolean b);

    boolean isUpgradeTokenHashes();

    boolean isHsbcSimulation();

    boolean isCcpPasswordSimulated();

    boolean isSsoEnabled();

    StateController getConnectionState();

    StateController getSessionState();

    void resetUserAppState();

    boolean isTaxBasisPermitted();

    String getClientKey();

    void runOnUi(Runnable runnable);

    SettingsStore getSettingsStore();

    boolean isGlobalTraderSimulation();

    boolean hasValidCredentials(LoginCredentials credentials);
}
