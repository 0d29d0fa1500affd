/*
 * Connects the welcome fragment's buttons to the login, sign-up and IbKey flows. When the host
 * fragment is first created, the controller clears any saved IbKey fragment state; on recreation
 * it keeps that state. bindFragment registers the controller as the fragment's listener, so each
 * tap on the fragment arrives in one of the on…Clicked handlers. Those handlers log analytics and
 * then start the matching activity. For IbKey, they first check activation status and recovery
 * conditions to choose where to go.
 */
package cylerel.impact.welcome

import android.os.Bundle
import androidx.fragment.app.Fragment
import IBKeyApi.IbKeyApi
import o3.IbKeyBaseController
import cylerel.activity.ibkey.IbKeyFragmentController
import cylerel.activity.ibkey.IbKeyHostFragment
import cylerel.activity.ibkey.enableuser.IbKeyEnableUserActivity
import cylerel.activity.ibkey.enableuser.IbKeyRecoveryActivity
import cylerel.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity
import cylerel.activity.image.BaseStartupActivity
import cylerel.impact.welcome.signup.SignUpActivity
import cylerel.shared.app.Analytics
import cylerel.shared.app.BaseClient
import cylerel.shared.persistent.PersistentConfig
import accounts.AccountId
import app.login.IbKeyLauncher
import api.ApiHolder
import cylerel.ibkey.IbKeyStatus
import models.WelcomeModel
import app.broker.AppServices
import signup.SignUpState

class ImpactWelcomeController(
    savedInstanceState: Bundle?,
    fragment: IbKeyHostFragment<*, *>,
    modelType: Int
) : IbKeyBaseController(savedInstanceState, fragment, modelType),
    ImpactWelcomeFragment.FragmentListener {

        /**
         * This runs only when savedInstanceState is null, so restored instances keep the IbKey
         * state they had.
         */
        init {
            if(savedInstanceState == null) {
                IbKeyFragmentController.clearFragmentState(fragment.requireContext())
            }
        }
    override fun onFragmentResumed() = Unit

    override fun onFragmentDestroyed() = Unit

    override val controllerType: String
        get() = WelcomeModel.TYPE

    override fun createFragment(): ImpactWelcomeFragment = ImpactWelcomeFragment()

    override val model: WelcomeModel
        get() = modelProvider.getWelcomeModel(modelKey)

    /**
     * The cast assumes the host passes the fragment built by createFragment; any other type throws
     * ClassCastException.
     */
    override fun bindFragment(fragment: Fragment, savedInstanceState: Bundle?) {
        bindWelcomeFragment(fragment as ImpactWelcomeFragment, savedInstanceState)
    }

    fun bindWelcomeFragment(fragment: ImpactWelcomeFragment, savedInstanceState: Bundle?) {
        fragment.fragmentListener = this
    }

    /**
     * The persisted flag is set before login starts, so the login flow can read it when it opens.
     */
    override fun onLoginClicked() {
        PersistentConfig.instance.isRtaoWelcomeScreen = true
        Analytics.logEvent(Analytics.Event.LOGIN_TAPPED)
        BaseStartupActivity.startLoginActivity(hostFragment.requireActivity(), false)
    }

    /**
     * If a pending key from an earlier sign-up exists, that login is validated directly and the
     * sign-up screen is not opened again.
     */
    override fun onSignUpClicked(text: CharSequence) {
        Analytics.logEventWithData(Analytics.Event.SIGN_UP, text.toString())
        Analytics.logEvent(Analytics.Event.SIGN_UP_TAPPED)
        val key = SignUpState.pendingKey
        if (key != null) {
            BaseClient.getInstance().validateLogin(key)
        } else {
            val fragment = hostFragment
            SignUpActivity.startSignUp(fragment)
        }
    }

    /**
     * The checks run in this order: an activated key opens IbKey, a changed UUID goes to UUID
     * recovery, and only after those come the general recovery check and finally enable-user.
     */
    override fun onIbKeyClicked() {
        val accountId = AccountId(AppServices.getPlatformStore().accountId)
        val ibKesActivated = IbKeyApi.checkActivated(ApiHolder.requireApi(), accountId)
        logger.debug("ImpactWelcomeController.onIbKeyClicked() - ibKesActivated = $ibKesActivated")

        if (ibKesActivated) {
            IbKeyLauncher.openIbKey(hostFragment)
        } else if (PersistentConfig.instance.isUuidChanged) {
            IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(hostFragment, true)
        } else {
            // On this branch ibKesActivated is always false, so the recovery decision depends on
            // that value and on IbKeyStatus.
            if (IbKeyStatus.isRecoveryNeeded(ibKesActivated)) {
                    IbKeyRecoveryActivity.startIbKeyRecoveryActivity(hostFragment.requireContext(), true)
            } else {
                IbKeyEnableUserActivity.startIbKeyEnableUserActivity(hostFragment.requireContext(), false)
            }
        }
    }
}
