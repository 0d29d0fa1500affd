/*
 * Hosts the welcome screen in a WelcomeHostFragment. The activity is built from createStartIntent,
 * which packs the fragment arguments and a destroy-on-back flag. On creation it reads that flag,
 * styles the window, runs the base setup, and resets the activity description and the auto-logout
 * timer. Dialog creation asks the host fragment first, then the signup sheet for one id, then the
 * base class. Back either exits the app or records that the welcome was passed, which later makes
 * startup routing go to login.
 */
package cylerel.activity.image;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import control.Control;
import control.ControlFlags;

import cylerel.activity.base.ActivityCollapser;
import cylerel.activity.ibkey.IbKeyActivity;
import cylerel.activity.ibkey.challenge.IbKeyHelpActivity;
import cylerel.activity.promotion.PromotionBottomSheetDialogFragment;
import cylerel.app.R;
import cylerel.app.TwsApp;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.login.LanguageManager;
import cylerel.shared.app.AppStartupParamsMgr;
import cylerel.shared.app.AutoLogoutMgr;
import cylerel.shared.log.Uploader;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;

import strings.ResourceStrings;

import la.ActivityDescription;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends IbKeyActivity<WelcomeHostFragment> {

    private static final String ARGUMENTS = "cylerel.activity.image.Arguments";
    private static final String DESTROY_ON_BACK = "cylerel.activity.image.DestroyOnBack";
    private LanguageManager.LanguageDialog m_langDialog;
    private boolean m_destroyOnBack;

    /**
     * BaseStartupActivity's routing consults this to decide between welcome and login.
     */
    public static boolean shouldShowWelcome() {
        return ContractDetails.isWelcomeNeeded();
    }

    public static void startWelcomeActivity(Context context, boolean destroyOnBack) {
        context.startActivity(createStartIntent(context, destroyOnBack));
    }

    /**
     * Tries to collapse the activity stack on every check. The screen may show only once the app
     * is initialised and the UI is not blocked.
     */
    @Override
    public boolean allowedToShow() {
        ActivityCollapser.getInstance().tryCollapse(this);
        return TwsApp.isInitialized() && !BaseUIUtil.isUiBlocked;
    }

    @Override
    public boolean bindToLoginSubscription() {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> ret = new ArrayList<>();
        ret.add(new PageConfigContext(ResourceStrings.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, () -> Uploader.upload(WelcomeActivity.this, false, Uploader.LogType.USER), null, "UploadDiagnostics"));
        // "Contact us" is offered only outside demo mode, and only when the login flow is off or
        // nobody is logged in. For example, with demo off, login flow on and a logged-in user,
        // only "report problem" is listed.
        if (!Control.isDemoMode() && (!ControlFlags.isLoginFlowEnabled() || !Control.getInstance().isLoggedIn())) {
            ret.add(new PageConfigContext(ResourceStrings.getString(R.string.CONTACT_US), PageConfigContext.PageConfigType.ACTION, () -> {
                final WelcomeHostFragment fr = getHostFragment();
                ContractDetails details = null;
                // Does nothing if the host fragment or its controller is missing.
                if (fr != null) {
                    details = fr.controller();
                }
                if (details != null) {
                    details.contactUs();
                }
            }, null, null));
        }
        return ret;
    }

    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public void lockPortraitIfPhone() {

    }

    @Override
    public void onBackPressed() {
        // Base handling runs first. With the flag true the app exits; otherwise the welcome is
        // recorded as passed, so the next startup routes to login.
        super.onBackPressed();
        if (m_destroyOnBack) {
            service().exitApp(true);
        } else {
            PersistentConfig.instance.setRtaoWelcomeScreen(true);
        }
    }

    @Override
    public Dialog onCreateDialog(final int id, Bundle args) {
        // The host fragment gets first chance, and a non-null dialog from it wins.
        Dialog d = getHostFragment().onCreateDialog(id, args, this);
        if (d != null) {
            return d;
        }
        // Id 213 is served by the signup bottom sheet, found by its tag, only if that fragment is
        // currently attached.
        if(id == 213) {
            Fragment tabFragment = getSupportFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment");
            if (tabFragment != null) {
                TwsSignupBottomSheetDialogFragment intraDayDialogFragment = (TwsSignupBottomSheetDialogFragment)tabFragment;
                d = intraDayDialogFragment.onCreateDialog(id);
                if (d != null) {
                    return d;
                }
            }
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public WelcomeHostFragment createHostFragment() {
        WelcomeHostFragment fragment = new WelcomeHostFragment();
        // Uses the bundle that createStartIntent stored; an intent without that extra gives the
        // fragment null arguments.
        fragment.setArguments(getIntent().getBundleExtra(ARGUMENTS));
        return fragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Defaults to false when the activity is launched without the flag.
        m_destroyOnBack = intent.getBooleanExtra(DESTROY_ON_BACK, false);
        setFullscreen();
        setWindowBackground(R.drawable.login_welcome_screen);
        tintStatusBar(BaseUIUtil.getThemeColor(this, R.attr.colorPrimaryDark), false);
        // The window is styled before the base creation runs.
        super.onCreateGuarded(savedInstanceState);
        ActivityDescription.reset();
        AutoLogoutMgr.resetTimer();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Notifies an open language dialog and drops the reference, so it is not kept past this
        // activity.
        if (m_langDialog != null) {
            m_langDialog.onLanguageApplied();
            m_langDialog = null;
        }
    }

    @Override
    public void onPrepareDialog(final int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        getHostFragment().onPrepareDialog(id, dialog, args);
    }

    @Override public void processNotLoggedInStartupMode(AppStartupParamsMgr.StartupMode mode) {
        // The callback may be null; it is non-null only for the promotion-notification mode.
        mode.proceedInMode(this, callbackForNonLoginStartupMode());
    }

    @Override
    public void setupBackPressed() {
        // intentionally empty
    }

    @Override public void setTheme(int resid) {
        super.setTheme(resid);
    }

    @Override public boolean supportsBottomSheetConfigMenu() {
        return false;
    }

    @Nullable private Runnable callbackForNonLoginStartupMode() {
        // Only PROMOTION_NOTIFICATION gets a callback, and that callback shows the promotion
        // bottom sheet on this activity's fragment manager.
        return AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION ?
                () -> PromotionBottomSheetDialogFragment.show(getSupportFragmentManager()) : null;
    }

    /**
     * Packs the host fragment's argument bundle and the back behaviour that createHostFragment and
     * onCreateGuarded read back.
     */
    public static Intent createStartIntent(final Context context, boolean destroyOnBack) {
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra(ARGUMENTS, WelcomeHostFragment.createBundle());
        intent.putExtra(DESTROY_ON_BACK, destroyOnBack);
        return intent;
    }

    private void openIbKeyHelp() {
        final Intent intent = new Intent(this, IbKeyHelpActivity.class);
        startActivity(intent);
    }

    private void showLanguageDialog() {
        // Keeps the dialog so onDestroyGuarded can notify it and release it.
        m_langDialog = LanguageManager.showLanguageDialog(this);
    }
}
