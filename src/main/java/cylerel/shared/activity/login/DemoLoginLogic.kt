/*
 * Runs the demo-account login. startEmailLogin begins it. When email demo mode is off, it sends
 * the stored default credentials straight away. Otherwise it tries a saved email and falls back to
 * the popup opened under request code 104. createDialog builds that popup, and its submit calls
 * performDemoLogin, so saved-email and typed logins pass the same validation. The outcome is
 * either a hand-off to the session's login controller or a toast naming the first failure. The
 * object keeps no state of its own and reads the demo flags from MiscUrlStorage and the saved
 * email record from SharedPersistentStorage.
 */
package cylerel.shared.activity.login

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import app.broker.AppServices
import cylerel.shared.persistent.MiscUrlStorage
import cylerel.shared.persistent.SharedPersistentStorage
import login.LoginCredentials
import login.UserCredentialsForDemoEmail
import res.StringIds
import util.StringUtils
import utils.QuotesAdapter
import utils.LogUtils

object DemoLoginLogic {

    // ========================================================================
    // Dialog creation & handling
    // ========================================================================

    // 104 is the request code of the demo login dialog
    @JvmStatic
    fun createDialog(context: Context, code: Int, init: Bundle?): DemoLoginPopupDialog? {
        // Any other request code returns null and leaves the request to other dialog factories.
        if (code != 104) return null
        // The listener sends the dialog's submit to performDemoLogin with the dialog's own UI
        // provider, and hands back the context passed to createDialog.
        return DemoLoginPopupDialog(object : DemoLoginPopupListener {
            override fun submitLogin(user: UserCredentialsForDemoEmail, uiProvider: LoginUiProvider): Boolean =
                performDemoLogin(user, uiProvider)

            override fun context(): Context = context
        }, init)
    }

    @JvmStatic
    fun handleDialogRequest(code: Int, dialog: Dialog, result: Bundle?): Boolean {
        // The cast only holds if the dialog shown under 104 was built by createDialog. The true
        // result tells the caller the result was consumed.
        if (code == 104) {
            (dialog as DemoLoginPopupDialog).handleResult(result)
            return true
        }
        return false
    }

    // ========================================================================
    // Business logic
    // ========================================================================

    @JvmStatic
    fun startEmailLogin(email: UserCredentialsForDemoEmail?, uiProvider: LoginUiProvider) {
        // With email demo mode off, no email is asked for and the default credentials are sent as
        // they are.
        if (MiscUrlStorage.isEmailDemo()) {
            // The popup opens empty only when there is no usable saved email. When a saved email
            // fails validation, handleSavedEmailLogin opens the popup itself with the email filled
            // in.
            if (!handleSavedEmailLogin(email, uiProvider)) {
                uiProvider.showDialog(104, QuotesAdapter.newBundle())
            }
        } else {
            submitStoredDemoLogin()
        }
    }

    @JvmStatic
    fun performDemoLogin(userCredentials: UserCredentialsForDemoEmail, uiProvider: LoginUiProvider): Boolean {
        LogUtils.logWithFlag("Demo login started. demo=email", true)

        var reason = validateCredentials(userCredentials)
        // A missing GDPR answer is filled from a stored acceptance for this email. Validation is run again so
        // the stored answer is counted before any failure is shown.
        if (reason == FailureReason.MISSING_GDPR) {
            val email = userCredentials.email()
            if (isGdprAcceptedFor(email)) userCredentials.setGdprAccepted(true)
            reason = validateCredentials(userCredentials)
        }

        // A null reason means every check passed, so the login controller takes over and the
        // caller's true result can close the dialog.
        if (reason == null) {
            submitDemoLogin(userCredentials)
            return true
        }

        showValidationFailure(reason, uiProvider)
        return false
    }

    @JvmStatic
    fun handleSavedEmailLogin(email: UserCredentialsForDemoEmail?, uiProvider: LoginUiProvider): Boolean {
        // isEmailDemo is checked again here so a direct call outside startEmailLogin follows the
        // same mode rule. A blank or null email leaves the decision to the caller.
        if (MiscUrlStorage.isEmailDemo() && email != null && QuotesAdapter.isNotBlank(email.email())) {
            if (!performDemoLogin(email, uiProvider)) {
                val args = QuotesAdapter.newBundle()
                // The saved email is passed to the popup so the user only corrects what failed.
                args.putString("cylerel.demo.user.email", email.email())
                uiProvider.showDialog(104, args)
            }
            return true
        }
        return false
    }

    fun submitDemoLogin(credentials: UserCredentialsForDemoEmail) {
        // The constructor takes the password before the login name, so the argument order below is
        // reversed on purpose.
        val defaultCredentials = LoginCredentials.DEFAULT
        val login = defaultCredentials.getUser()
        val password = defaultCredentials.getPassword()

        val loginCreds = LoginCredentials(password, login, null, false)
        // The demo email details are laid over the default account. The GDPR answer is copied
        // separately because it lives on its own field.
        loginCreds.applyDemoCredentials(credentials)
        loginCreds.setGdprAccepted(credentials.gdprAccepted)
        AppServices.getSessionFacade().loginController.startDemoLogin(loginCreds)
    }

    fun submitStoredDemoLogin() {
        val defaultCredentials = LoginCredentials.DEFAULT
        val loginCreds = LoginCredentials(defaultCredentials.getPassword(), defaultCredentials.getUser(), null, false)
        AppServices.getSessionFacade().loginController.startDemoLogin(loginCreds)
    }

    fun isGdprAcceptedFor(email: String?): Boolean {
        val storedCredentials = SharedPersistentStorage.getInstance().getDemoEmail()
        if (storedCredentials != null) {
            val accepted: Boolean? = if (email == storedCredentials.email()) {
                storedCredentials.gdprAccepted
            } else {
                null // Ignore gdpr if there is no record for the email
            }

            if (accepted != null) return accepted
        }
        return false
    }

    fun showValidationFailure(reason: FailureReason, uiProvider: LoginUiProvider) {
        when (reason) {
            FailureReason.DIFFERENT_PASSWORDS -> uiProvider.showToast(StringIds.password_does_not_match, Toast.LENGTH_SHORT)
            FailureReason.MISSING_GDPR -> uiProvider.showToast(StringIds.gdpr_confirmation_required, Toast.LENGTH_SHORT)
            FailureReason.INVALID_EMAIL -> uiProvider.showToast(StringIds.invalid_email, Toast.LENGTH_SHORT)
            FailureReason.MISSING_PASSWORD -> uiProvider.showToast(StringIds.password_required, Toast.LENGTH_SHORT)
            else -> LogUtils.logError("Unexpected validation failure was tried to be shown on UI: $reason")
        }
    }

    enum class FailureReason {
        INVALID_EMAIL,
        DIFFERENT_PASSWORDS,
        MISSING_GDPR,
        MISSING_PASSWORD
    }

    /**
     * Checks run in a fixed order and the first failure wins: an invalid email with mismatched
     * passwords reports INVALID_EMAIL. A password is required only in password demo mode, and a
     * null confirmation skips the match check.
     */
    fun validateCredentials(credentials: UserCredentialsForDemoEmail): FailureReason? {
        if (!LoginCredentials.isValidEmail(credentials.email())) return FailureReason.INVALID_EMAIL
        if (StringUtils.isNullOrEmpty(credentials.password) && MiscUrlStorage.isPwdDemo()) return FailureReason.MISSING_PASSWORD
        if (credentials.confirmPassword != null
            && !StringUtils.areEqual(credentials.confirmPassword, credentials.password)
        ) return FailureReason.DIFFERENT_PASSWORDS

        // Only an unanswered GDPR question (null) fails. A recorded false counts as answered and
        // passes.
        if (credentials.gdprAccepted == null) return FailureReason.MISSING_GDPR

        return null
    }

    // ========================================================================
    // UI provider interface
    // ========================================================================

    /**
     * UI interactions during demo login.
     */
    interface LoginUiProvider {
        /** Show toast message. */
        fun showToast(messageId: Int, duration: Int)

        /** Show dialog with given request code and arguments. */
        fun showDialog(requestId: Int, args: Bundle?): Boolean
    }

}
