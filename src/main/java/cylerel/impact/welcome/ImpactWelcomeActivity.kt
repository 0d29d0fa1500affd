/*
 * Hosts the welcome screen that users see before logging in, with its content supplied by
 * ImpactWelcomeHostFragment. The activity sets up a transparent full-screen window and locks
 * phones to portrait before the base class creates its content. It can then forward a one-time
 * request to open sign-up. The back key always goes through onKeyDown, which shows the exit
 * dialog, so setupBackPressed is left empty. Callers start the activity only through the
 * companion, which always writes the sign-up extra, false by default.
 */
package cylerel.impact.welcome

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import control.ControlFlags
import screen.ActivityUtils
import cylerel.activity.base.ActivityCollapser
import cylerel.activity.ibkey.IbKeyActivity
import cylerel.activity.promotion.PromotionBottomSheetDialogFragment
import cylerel.app.R
import cylerel.app.TwsApp
import cylerel.impact.welcome.signup.SignUpActivity
import cylerel.shared.app.AppStartupParamsMgr
import cylerel.shared.util.BaseUIUtil
import utils.LogUtils

class ImpactWelcomeActivity : IbKeyActivity<ImpactWelcomeHostFragment>() {

    override fun createHostFragment() = ImpactWelcomeHostFragment()

    override fun processNotLoggedInStartupMode(currentMode: AppStartupParamsMgr.StartupMode) {
        currentMode.proceedInMode(this, callbackForNonLoginStartupMode())
    }

    /**
     * The mode is read again from AppStartupParamsMgr rather than taken from the caller's
     * argument. Only PROMOTION_NOTIFICATION gets a follow-up action, which shows the promotion
     * bottom sheet; any other mode yields null.
     */
    private fun callbackForNonLoginStartupMode() : Runnable? {
        return when (AppStartupParamsMgr.getStartupMode()) {
            AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION -> Runnable { PromotionBottomSheetDialogFragment.show(supportFragmentManager) }
            else -> null
        }
    }

    override fun setupBackPressed() {
        // do nothing; in this activity we handle back press in key down
    }

    /**
     * tryCollapse runs as a side effect on every check. The screen may show only once the app is
     * initialized and the UI is not blocked.
     */
    override fun allowedToShow(): Boolean {
        ActivityCollapser.getInstance().tryCollapse(this)
        return TwsApp.isInitialized() &&
            !BaseUIUtil.isBlocked
    }

    override fun bindToLoginSubscription(): Boolean = true

    override fun getThemeId() = if (ControlFlags.isGlobalTrader()) R.style.Theme_ImpactBase_Dark_GlobalTrader else R.style.Theme_ImpactBase_Dark_Impact

    /**
     * Id 2 is the exit dialog that onKeyDown requests; any other id is left to the base class.
     */
    override fun onCreateDialog(dialogId: Int, args: Bundle?): Dialog? = when (dialogId) {
        2 -> ActivityUtils.createExitDialog(this)
        else -> super.onCreateDialog(dialogId, args)
    }

    /**
     * Back never pops this activity directly; it is consumed here and the exit dialog asks the
     * user to confirm.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(2)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The window flags and orientation are set before super so they take effect before the content
     * is created.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT

        if (!BaseUIUtil.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreateGuarded(savedInstanceState)

        // The check on a null bundle means sign-up opens only on a fresh launch, not again when
        // the activity is recreated after rotation.
        if (savedInstanceState == null && intent.getBooleanExtra(OPEN_SIGN_UP, false)) {
            LogUtils.logWithFlag("ImpactWelcomeActivity.onCreateGuarded: request to start SignUp screen", true)
            startActivity(SignUpActivity.createIntent(this))
        }
    }

    companion object {
        private const val OPEN_SIGN_UP = "cylerel.app.regam.open.sing_up"

        @JvmStatic
        fun startActivity(context: Context) {
            startActivityWithSignUp(context)
        }

        @JvmStatic
        fun startActivity(context: Context, openSignUp: Boolean) {
            startActivityWithSignUp(context, openSignUp)
        }

        /**
         * Both public overloads end here, so every launch carries the sign-up extra, and the
         * one-argument form passes false.
         */
        private fun startActivityWithSignUp(context: Context, openSignUp: Boolean = false) {
            val intent = Intent(context, ImpactWelcomeActivity::class.java).apply {
                putExtra(OPEN_SIGN_UP, openSignUp)
            }
            context.startActivity(intent)
        }
    }
}
