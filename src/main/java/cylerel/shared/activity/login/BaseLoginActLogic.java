/*
 * Drives the login screen: the constructor binds the username, password, login button, footer and
 * reset-password views from a LoginScreen, and subclasses supply onLoginClick. The mode-chooser
 * flag is kept here and pushed to the login controller. Together with the demo and order-cache
 * state, it decides through isLoginAllowed and refreshLoginUi whether the footer shows and what
 * the login button says. submitCredentials reads and checks the fields and hands them to
 * BaseClient on a LoginResultCallback, and validateUserCredentials wraps that callback with extra
 * checks. Static helpers start automatic login from start-intent extras and keep per-user
 * second-factor tokens in PersistentConfig as one delimited string, which readUserTokensFromConfig
 * parses and saveUserTokensToConfig writes.
 */
package cylerel.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.connection.auth2.AuthDebug;
import com.connection.auth2.AuthTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenCodec;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.fix.FixUtils;

import control.Control;
import control.ControlFlags;

import app.broker.AppServices;

import auth.AuthToken;

import intents.LoginIntentUtils;

import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.MiscUrlStorage;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.persistent.SharedPersistentStorage;
import cylerel.shared.ui.component.HelpOpener;
import cylerel.shared.ui.tooltip.Tooltip;
import cylerel.shared.ui.tooltip.TooltipFactory;
import cylerel.shared.ui.tooltip.TooltipType;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.LinksUtils;
import cylerel.shared.util.TrackingUtil;

import privacy.MaskUtils;

import login.KeyProvider;
import login.LoginCredentials;

import ui.ActivityDialog;

import strings.ResourceStrings;

import resources.ColorIds;
import res.StringIds;
import resources.ViewIds;

import callbacks.LoginResultCallback;
import tokenauth.SessionTokenAccessor;

import util.HexCodec;
import util.StringUtils;

import utils.CodecUtils;
import utils.LogUtils;
import utils.StringCodec;

import dialogs.DialogUtils;

import localization.ContractStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for Login Activity logic
 */
public abstract class BaseLoginActLogic {
    public final LoginScreen screen;
    public final View footerView;
    public EditText usernameField;
    public EditText passwordField;
    /**
     * Mirrors the controller's mode-chooser state and is set through setModeChooserEnabled or
     * updateModeChooserState; when true it also lets login through in isLoginAllowed.
     */
    public boolean modeChooserEnabled;
    public Bundle savedState;
    /**
     * Shared by all instances; tryAutoLogin takes its REST branch only once at least 200 ms have
     * passed since this time, and its demo branch resets it to 0.
     */
    public static long lastAutoLoginTime;
    /**
     * Read once from the start intent's boolean extra; false when the activity or its intent is
     * missing.
     */
    public final boolean autoApprovalRelogin;

    public final int enabledTextRes;
    public final int tintRes;
    public final Button loginButton;
    public final View resetPasswordView;
    /**
     * Cached at construction; isModeChooserShown, isModeChooserVisible and isLiveLoginShown read
     * this cached value, while isModeChooserAllowed recomputes it.
     */
    public boolean modeChooserAllowed;

    /**
     * Views are looked up from the screen's layout, so it must already hold the username,
     * password, login button, footer and reset-password views.
     */
    public BaseLoginActLogic(final LoginScreen screen, final int enabledTextRes, final int tintRes) {
        this.screen = screen;
        footerView = screen.findViewById(ViewIds.loginFooter);

        usernameField = (EditText) screen.findViewById(ViewIds.username);
        passwordField = (EditText) screen.findViewById(ViewIds.password);
        loginButton = (Button) screen.findViewById(ViewIds.loginButton);
        this.enabledTextRes = enabledTextRes;
        this.tintRes = tintRes;
        loginButton.setOnClickListener(this::onLoginClick);

        boolean isFullAccessLogin = screen.isFullAccessLogin();
        boolean isIbKey = ControlFlags.isIbKey();
        resetPasswordView = screen.findViewById(ViewIds.resetPassword);
        // Full-access login never offers a reset link; GONE frees the view's space when the IbKey
        // flag is set, while INVISIBLE keeps the layout unchanged otherwise.
        if (isFullAccessLogin) {
            resetPasswordView.setVisibility(isIbKey ? View.GONE : View.INVISIBLE);
        } else {
            final String resetPassUrl = SharedPersistentStorage.getInstance().getMiscUrlsRaw();
            if (StringUtils.isNotEmpty(resetPassUrl)) {
                resetPasswordView.setVisibility(View.VISIBLE);
                // The URL is captured once here, so a later change in storage does not reach this
                // listener.
                resetPasswordView.setOnClickListener((v) -> openResetPasswordUrl(resetPassUrl, v));
            } else {
                resetPasswordView.setVisibility(isIbKey ? View.GONE : View.INVISIBLE);
                LogUtils.logError(
                        "Reset password url is not available at Login screen.");
            }
        }

        modeChooserAllowed = computeModeChooserAllowed(isFullAccessLogin);
        final Activity activity = screen.getFragmentActivity();
        autoApprovalRelogin = activity != null && activity.getIntent() != null && activity.getIntent().getBooleanExtra("cylerel.app.auto.approval.relogin", false);
    }

    public abstract void onLoginClick(final View view);

    /**
     * Subclasses override this to permit auto login; the base class always returns false.
     */
    public boolean isAutoLoginAllowed() {
        return false;
    }

    /*
     * If true, the mode chooser (paper/live) may be shown.
     * Normally, the mode chooser should be shown, if the value returned from
     * this method is true and modeChooserEnabled is true.
     */
    public boolean isModeChooserAllowed() {
        // Recomputes from the screen's current full-access state, so it can differ from the
        // modeChooserAllowed field cached in the constructor.
        return computeModeChooserAllowed(screen.isFullAccessLogin());
    }

    /**
     * Starts from true; full-access login forces false, and otherwise only a startup mode that
     * customizes the login screen can replace it with its own chooser flag. Example: no startup
     * mode gives true; a customizing mode with the chooser disabled gives false.
     */
    public boolean computeModeChooserAllowed(boolean isFullAccessLogin) {
        boolean v = true;
        if (!isFullAccessLogin) {
            AppStartupParamsMgr.StartupMode sm = AppStartupParamsMgr.getStartupMode();
            if (sm != null) {
                if (sm.customizeLoginScreen()) {
                    v = sm.loginModeChooserEnabled();
                }
            }
        } else {
            // no mode chooser for full-access login
            v = false;
        }
        return v;
    }

    public boolean isLoginAllowed() {
        // && binds tighter than ||, so this reads (demo and order cache loaded) or
        // modeChooserEnabled; with the chooser enabled, login is allowed even outside demo.
        return BaseClient.getInstance().isDemo() && Control.getInstance().getOrderCache().isLoaded() || modeChooserEnabled;
    }

    /**
     * Hook with an empty body for subclasses, as is onLoginScreenHidden.
     */
    public void onLoginScreenShown() {
    }

    public void onLoginScreenHidden() {
    }

    public void showPaperTradingHelp() {
        TrackingUtil.trackEvent(ControlFlags.isIbKey() ? "impact_paper_trading" : "mobile_paper_trading", ResourceStrings.get(StringIds.paperTradingHelp));
    }

    public void openHelp(Context ctx) {
        String defMobileHelpMesg = "ibkey://auto_help.html";
        HelpOpener.openUrl(ctx, defMobileHelpMesg);
    }

    public boolean isModeChooserEnabled() {
        return modeChooserEnabled;
    }

    public void setModeChooserEnabled(boolean modeChooserEnabled) {
        this.modeChooserEnabled = modeChooserEnabled;
        // Pushes the flag to the login controller's shared state before refreshLoginUi, so the
        // footer and button reflect the new value at once.
        AppServices.getSessionFacade().getLoginController().getModeChooserState().setEnabled(modeChooserEnabled);
        refreshLoginUi();
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    public boolean isModeChooserShown() {
        return modeChooserAllowed && isModeChooserEnabled();
    }

    public boolean isModeChooserVisible() {
        // Same as isModeChooserShown, but it also needs TrackingUtil.ALLOWED to accept null.
        return modeChooserAllowed && isModeChooserEnabled() && TrackingUtil.ALLOWED.test(null);
    }

    public boolean isLiveLoginShown() {
        return modeChooserAllowed && !isModeChooserEnabled();
    }

    public void updateModeChooserState() {
        final AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        // A missing startup mode counts as allowing the chooser, and the result also needs the
        // connection manager's chooser state enabled. Unlike setModeChooserEnabled, this neither
        // pushes the flag back nor refreshes the UI.
        modeChooserEnabled = (startupMode == null || startupMode.loginModeChooserEnabled()) && BaseClient.getInstance().connectionMgr.getModeChooserState().isEnabled();
    }

    public void showTooltip(Tooltip tooltip) {
        LoginScreen screen = this.screen;
        screen.showTooltip(tooltip, screen.findViewById(ViewIds.tooltipAnchor));
    }

    /**
     * May return null when the factory makes no tooltip; the close action is attached only to a
     * real tooltip.
     */
    public Tooltip createPaperLiveTooltip(Runnable onClose) {
        Tooltip tooltip = TooltipFactory.getInstance()
                .createTooltip(screen.getActivity(), TooltipType.LOGIN_PAPER_LIVE, Gravity.TOP | Gravity.END);
        if (tooltip != null) {
            tooltip.setOnCloseAction(onClose);
        }
        return tooltip;
    }

    public boolean isUsernameNotEmail(CharSequence username) {
        // Null or empty input counts as not an email; otherwise any '@' marks it as one.
        return StringUtils.isEmpty(username) || !username.toString().contains("@");
    }

    /**
     * Lower-cases typed text. Returning null tells the framework to keep the input as typed, so
     * text with no upper-case letter passes through untouched.
     */
    public static class LowerCaseInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                // On the first upper-case char, the whole start..end range is lowered, e.g. source
                // "aBc" becomes "abc"; spans are copied over so styled input keeps its styling.
                if (Character.isUpperCase(source.charAt(i))) {
                    char[] v = new char[end - start];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase();
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return s;
                    }
                }
            }
            return null;
        }
    }

    public static class LoginCharFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            // In email-demo or max-user-limited mode every character is allowed; otherwise a char
            // must pass both isAllowedString and isAllowedChar.
            final boolean demo = MiscUrlStorage.isEmailDemo() || MiscUrlStorage.isMaxUserLimited();
            if (!demo && !LoginCredentials.isAllowedString(String.valueOf(c))) {
                return false;
            }
            return demo || LoginCredentials.isAllowedChar(c);
        }
    }

    /**
     * Looks up the secure-settings default input method id in the enabled list and checks only the
     * first match; if none matches, nothing is shown. A match whose app lacks FLAG_SYSTEM triggers
     * the warning dialog.
     */
    public void checkSoftKeyboard() {
        // warn when the default input method is not a system one
        final Activity activity = screen.getFragmentActivity();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> imList = imm.getEnabledInputMethodList();
        final String defId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo imi : imList) {
            if (imi.getId().equals(defId)) {
                if ((imi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    TPartySoftKbAlertDialog.showInputMethodDialog(activity, defId);
                }
                break;
            }
        }
    }

    /**
     * With saved tokens on the callback, the fields are ignored: username stays null and password
     * is the empty string. Otherwise both fields are trimmed before checking.
     */
    public void submitCredentials(LoginResultCallback callback, boolean validateOnly) {
        String username = null;
        String password = "";
        final boolean hasSavedTokens = !StringUtils.isNullOrEmpty(callback.getSavedTokens());
        if (!hasSavedTokens) {
            username = usernameField.getText().toString().trim();
            password = passwordField.getText().toString().trim();
        }

        boolean isUserNameEmpty = StringUtils.isEmpty(username);
        boolean isPasswordEmpty = StringUtils.isEmpty(password);
        // Username is checked before password, so with both empty only the username field gets
        // focus and a toast; either way the callback fails and nothing is stored.
        if (!hasSavedTokens && (isUserNameEmpty || isPasswordEmpty)) {
            LogUtils.logError("Credentials are empty!");
            if (isUserNameEmpty) {
                usernameField.requestFocus();
                Toast.makeText(screen.getActivity(), StringIds.usernameRequired, Toast.LENGTH_SHORT).show();
            } else if (isPasswordEmpty) {
                passwordField.requestFocus();
                Toast.makeText(screen.getActivity(), StringIds.passwordRequired, Toast.LENGTH_SHORT).show();
            }
            callback.onFailure();
            return;
        }

        BaseUIUtil.hideSoftKeyboard(screen.getActivity(), passwordField.getWindowToken());
        callback.setUsername(username);
        callback.setPassword(password);
        // The chooser flag doubles as the save-credentials choice before BaseClient.storeTokens
        // takes over the callback.
        callback.setSaveCredentials(isModeChooserEnabled());
        BaseClient.getInstance().storeTokens(callback);
    }

    public boolean isAutoApprovalRelogin() {
        return autoApprovalRelogin;
    }

    /**
     * Warning shown when the default keyboard is not a system app. It is created through the owner
     * activity's dialog id 199, which must match showInputMethodDialog and the case in
     * onCreateDialog, and it gets the input method id through the Bundle key shared by buildArgs
     * and createDialog.
     */
    public static class TPartySoftKbAlertDialog extends ActivityDialog {
        public final String inputMethodId;
        /**
         * Static and set in onStart, so once any instance has started, showInputMethodDialog does
         * nothing for the rest of the process; the shown code never clears it.
         */
        public static boolean dialogShown;

        public TPartySoftKbAlertDialog(Activity ownerActivity, String inputMethodId) {
            super(ownerActivity, 199);
            this.inputMethodId = inputMethodId;
        }

        public static TPartySoftKbAlertDialog createDialog(Activity ownerActivity, Bundle args) {
            String inputMethodId = args.getString("TPartySoftKbAlertDialog.inputMethodId");
            final TPartySoftKbAlertDialog dialog = new TPartySoftKbAlertDialog(ownerActivity, inputMethodId);
            dialog.setTitle(StringIds.softKeyboardTitle);
            dialog.setMessage(StringIds.softKeyboardMessage);
            // OK has no action and just closes the dialog, while the negative button opens the
            // input method settings.
            dialog.setPositiveButton(ResourceStrings.get(StringIds.dialogOk), null);
            dialog.setNegativeButton(ResourceStrings.get(StringIds.inputMethodSettings),
                    dialog::openInputMethodSettings);
            return dialog;
        }

        public static Bundle buildArgs(String inputMethodId) {
            Bundle args = new Bundle();
            args.putString("TPartySoftKbAlertDialog.inputMethodId", inputMethodId);
            return args;
        }

        public static void showInputMethodDialog(Activity ownerActivity, String inputMethodId) {
            if (!dialogShown) {
                ownerActivity.showDialog(199, buildArgs(inputMethodId));
            }
        }

        public final void openInputMethodSettings() {
            final Activity activity = getOwnerActivity();
            if (activity == null) return;
            final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            // resolveActivity skips devices with no screen for this action, where startActivity
            // would throw ActivityNotFoundException; a missing owner activity also does nothing.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            dialogShown = true;
        }

        @Override
        public String getDialogTitle() {
            // The input method id is appended directly after the base title, with no separator.
            return super.getDialogTitle() + inputMethodId;
        }
    }

    /**
     * Footer visibility and the button's text and tint both follow isLoginAllowed.
     */
    public void refreshLoginUi() {
        boolean isLoginAllowed = isLoginAllowed();
        BaseUIUtil.setViewVisible(footerView, isLoginAllowed);
        setLoginButtonState(loginButton, isLoginAllowed);
    }

    /**
     * Enabled uses the constructor's text resource and tint; disabled shows the login-unavailable
     * text and a themed disabled tint picked by the IbKey flag. When tintRes is 0, only the text
     * changes and the background tint is left alone.
     */
    public void setLoginButtonState(Button loginButton, boolean enabled) {
        final boolean ibKey = ControlFlags.isIbKey();
        final ColorStateList color;
        final int txtRes;
        if (enabled) {
            txtRes = enabledTextRes;
            color = tintRes != 0 ? ResourcesCompat.getColorStateList(loginButton.getResources(),
                    tintRes, loginButton.getContext().getTheme()) : null;
        } else {
            txtRes = StringIds.loginUnavailable;
            color = tintRes != 0 ?
                    BaseUIUtil.getThemedColorStateList(loginButton.getContext(), ibKey ? ColorIds.disabledTintIbKey : ColorIds.disabledTint) : null;
        }
        loginButton.setText(txtRes);
        if (tintRes != 0) {
            ViewCompat.setBackgroundTintList(loginButton, color);
        }
    }

    /**
     * Ids not handled here return null. Case 199 must stay in step with TPartySoftKbAlertDialog,
     * and its arguments are the Bundle passed to showDialog.
     */
    public Dialog onCreateDialog(int id, Bundle arguments) {
        switch (id) {
            case 68:
                return BaseUIUtil.createMessageDialog(screen.getActivity(), StringIds.loginNotice, null);
            case 87:
                final String urlMobile = ContractStrings.replace(ContractStrings.getString(ContractStrings.MOBILE_TWS_URL), "${mobileTws}");
                return BaseUIUtil.createTextDialog(screen.getActivity(), urlMobile, null);
            case 100:
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        LinksUtils.openSignupApplication();
                    }
                };
                return DialogUtils.createActionDialog(screen.getActivity(), action, id);
            case 199:
                return TPartySoftKbAlertDialog.createDialog(screen.getFragmentActivity(), arguments);
            default:
                return null;
        }
    }

    /**
     * Validates whether credentials are actually correct
     */
    public void validateUserCredentials(LoginResultCallback callback) {
        // Runs submitCredentials with a wrapping callback whose onSuccess decides what the outer
        // callback sees.
        submitCredentials(new LoginResultCallback(callback) {
            @Override
            public void onSuccess(LoginCredentials loginCredentials) {
                // Invalid credentials end here and report onFailure to the outer callback.
                if (LoginCredentials.isInvalid(loginCredentials)) {
                    callback.onFailure();
                    return;
                }

                // Token-based logins can come back without a username. The login name is then
                // taken from the token list's token, and a new LoginCredentials is built with the
                // same password, list and paper flag; with no token, the outer callback fails.
                if (StringUtils.isEmpty(loginCredentials.getUsername())) {
                    AuthTokenData token = loginCredentials.getTokenList() == null ? null : loginCredentials.getTokenList().getToken();
                    if (token == null) {
                        callback.onFailure();
                        return;
                    }
                    loginCredentials = new LoginCredentials(token.getLoginName(), loginCredentials.getPassword(),
                            loginCredentials.getTokenList(), loginCredentials.isPaperTrading());
                }

                // The saved second-factor tokens are read here only for the debug log line.
                Map<String, AuthToken> tokens = readUserTokensFromConfig();
                if (!StringUtils.isNullOrEmpty(tokens) && AuthDebug.isDebugEnabled()) {
                    LogUtils.logInfo(String.format("LoginActLogic.validateUserCredentials: has read last 2-nd Auth tokens '%s'", tokens));
                }
                callback.onSuccess(loginCredentials);
            }
        }, false);
    }

    /**
     * Removes AuthToken for specified user account
     *
     * @param userName used to associate authToken
     */
    public static void removeSavedUserToken(String userName) {
        // Read-modify-write; nothing is written when the name is empty or has no saved token, so
        // stored entries stay as they are.
        if (StringUtils.isEmpty(userName)) return;
        final Map<String, AuthToken> reloadTokensList = readUserTokensFromConfig();
        if (!StringUtils.isNullOrEmpty(reloadTokensList) && reloadTokensList.containsKey(userName)) {
            reloadTokensList.remove(userName);
            saveUserTokensToConfig(reloadTokensList);
        }
    }

    /**
     * Builds a token-only request. Both inputs are normalized, the key is parsed by HexCodec with
     * 16, and its bytes and checksum go into a single AuthTokenData wrapped in a
     * LoadedTokenDataList. The password is left empty, so the token carries the authentication.
     */
    public static LoginCredentials createLoginRequest(String loginName, String key, XYZSessionTokenType type, boolean isPaperTrading) {
        loginName = StringCodec.normalize(loginName);
        key = StringCodec.normalize(key);
        final HexCodec authSessionToken = new HexCodec(key, 16);
        final AuthTokenData tokenData = new AuthTokenData(
                loginName,
                new TokenByteData(authSessionToken.toBytes(), TokenByteData.ENCRYPTION.PC_READY),
                type, 0, 16, TokenCodec.computeChecksum(authSessionToken));
        final LoadedTokenDataList tokenList = new LoadedTokenDataList(tokenData);
        return new LoginCredentials(loginName, "", tokenList, isPaperTrading);
    }

    /**
     * @return true if auto login is started
     */
    public static boolean tryAutoLogin(final Bundle savedInstanceState, final boolean autologinAllowed, final Intent startIntent) {
        // Only a first start (no saved instance state) with auto login allowed and not suppressed
        // by startup params tries anything; otherwise the result is false.
        if (autologinAllowed && savedInstanceState == null && !AppStartupParamsMgr.isAutoLoginSuppressed()) {
            SessionTokenAccessor store = BaseClient.getInstance().getPrimaryTokenStore();
            // special handling for free trial registration
            final Bundle bundle = startIntent != null ? startIntent.getExtras() : null;
            final boolean paidAutologin = bundle != null && StringUtils.equal(bundle.getBoolean("cylerel.paid.auto.login"), Boolean.TRUE);
            final String loginName = bundle != null ? bundle.getString("cylerel.paid.auto.login.credentials") : null;
            final String loginToken = bundle != null ? bundle.getString("cylerel.paid.auto.login.token") : null;
            // With a bundle present, a missing flag is read as 0 rather than null, so the type
            // lookup still runs.
            final Long tokenTypeFlag = bundle != null ? bundle.getLong("cylerel.paid.auto.login.token.type.flag") : null;
            final XYZSessionTokenType tokenType = tokenTypeFlag != null ? XYZSessionTokenType.byXyzMaskId(tokenTypeFlag) : null;
            if (paidAutologin && StringUtils.isNotEmpty(loginName) && StringUtils.isNotEmpty(loginToken) && tokenType != null) {
                LoginCredentials loginReq = createLoginRequest(loginName, loginToken, tokenType, PersistentConfig.instance.isPaperTrading());
                LogUtils.logWithFlag(String.format("Auto-login after free trial registration -> RW access for %s", MaskUtils.mask(StringCodec.normalize(loginName))), true);
                AppServices.setLoginCredentials(loginReq);
            } else if (paidAutologin && store.hasStoredToken()) {
                final String uName = PersistentConfig.instance.getUname();
                final LoadedTokenDataList encodedData = new LoadedTokenDataList(BaseClient.getInstance().readTokensFromPersistence());
                final LoginCredentials loginReq = new LoginCredentials(uName, "", encodedData, PersistentConfig.instance.isPaperTrading());
                LogUtils.logWithFlag(String.format("Restoring RW access for %s", MaskUtils.mask(uName)), true);
                AppServices.setLoginCredentials(loginReq);
            } else if (!LoginIntentUtils.isLoginIntent(startIntent) && System.currentTimeMillis() - lastAutoLoginTime >= 200L) {
                // Only the ZENITH_KEY type with a non-empty auth code in the extras starts REST
                // auth; failing either check returns false without starting any login.
                if (!StringUtils.equal(tokenType, XYZSessionTokenType.ZENITH_KEY)) {
                    return false;
                }
                String authToken = bundle.getString("cylerel.paid.auto.login.dh.auth_code");
                if (!StringUtils.isNotEmpty(authToken)) {
                    return false;
                }
                AppServices.getSessionFacade().getLoginController().startRestAuth(authToken);
                LogUtils.logWithFlag("BaseLoginActLogic-> Zenith REST auth started", true);
            } else {
                LogUtils.logWithFlag("DEMO auto login " + MaskUtils.mask(PersistentConfig.instance.getUname()), true);
                AppServices.getSessionFacade().getLoginController().startDemoLogin(LoginCredentials.DEMO_CREDENTIALS);
                // Resetting to 0 makes the next call's 200 ms check pass immediately.
                lastAutoLoginTime = 0;
            }
            // Every branch above that starts a login reaches this return.
            return true;
        }
        return false;
    }

    public static void setLastAutoLoginTime(long lastAutoLoginTime) {
        BaseLoginActLogic.lastAutoLoginTime = lastAutoLoginTime;
    }

    public static void openResetPasswordUrl(String resetPassUrl, View v) {
        BaseClient.getInstance().checkLogin(resetPassUrl, false);
    }

    public static void logNetworkInfo(final Context context) {
        // Logs either the network info text or a not-available note when none is returned.
        final NetworkInfo networkInfo = StringUtils.getNetworkInfo(context);
        LogUtils.logWithFlag(String.format("NetworkInfo %s",
                networkInfo != null ? "=" + networkInfo.toString() : " is NOT available"), true);
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public static Map<String, AuthToken> readUserTokensFromConfig() {
        Map<String, AuthToken> tokens = new HashMap<>();
        String secondFactor = PersistentConfig.instance.get2ndFactor();
        if (StringUtils.isEmpty(secondFactor)) {
            return tokens;
        }
        String[] filters = secondFactor.split(FixUtils.ENTRY_SEPARATOR);
        @SuppressWarnings("IdentityBinaryExpression") String delim = FixUtils.VALUE_SEPARATOR;
        AuthToken token;
        String userNameEnc;
        String tokenEnc;
        String userName;
        for (String s : filters) {
            String[] keyValue = s.split(delim);
            userNameEnc = keyValue.length > 0 ? keyValue[0] : null;
            tokenEnc = keyValue.length > 1 ? keyValue[1] : null;
            if (!StringUtils.isNotEmpty(userNameEnc) || !StringUtils.isNotEmpty(tokenEnc)) {
                LogUtils.logError(String.format("LoginActLogic.readUserTokensFromConfig : failed to read from '%s'", s));
                continue;
            }
            try {
                // Token strings are decoded with KeyProvider's default keys.
                token = AuthToken.fromString(tokenEnc, KeyProvider.getDefaultKeys());
            } catch (Exception e) {
                LogUtils.logErrorWithCause("LoginActLogic.readUserTokensFromConfig", e);
                continue;
            }
            if (StringUtils.equal(AuthToken.EMPTY, token)) {
                LogUtils.logError(String.format("LoginActLogic.readUserTokensFromConfig: ignoring empty token '%s(%s)'", token, s));
                continue;
            }
            userName = null;
            try {
                // The user name is recovered in two steps, CodecUtils.decode and then
                // StringCodec.transform on its UTF-8 bytes, mirroring the transform-then-encode
                // order in saveUserTokensToConfig.
                userNameEnc = CodecUtils.decode(userNameEnc);
                userName = new String(StringCodec.transform(userNameEnc.getBytes("UTF-8")));
            } catch (Exception e) {
                LogUtils.logErrorWithCause("LoginActLogic.readUserTokensFromConfig", e);
            }
            if (StringUtils.isNotEmpty(userName)) {
                tokens.put(userName, token);
            }
        }
        return tokens;
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public static void saveUserTokensToConfig(Map<String, AuthToken> tokens) {
        StringBuilder tokensStr = new StringBuilder();
        @SuppressWarnings("IdentityBinaryExpression") String delim = FixUtils.VALUE_SEPARATOR;
        if (!StringUtils.isNullOrEmpty(tokens)) {
            for (String key : tokens.keySet()) {
                try {
                    byte[] encode = StringCodec.transform(key.getBytes());
                    tokensStr.append(new String(CodecUtils.encode(encode), "UTF-8")).append(delim);
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
                AuthToken tk = tokens.get(key);
                // A null token still leaves the name and separators, which the reader skips as an
                // entry without a token part.
                if (tk != null) {
                    tokensStr.append(tk.getTokenKey());
                }
                tokensStr.append(FixUtils.ENTRY_SEPARATOR);
            }
        }
        PersistentConfig.instance.set2ndFactor(tokensStr.toString());
    }
}
