/*
 * Turns "open_login" messages from signup web apps into a trip to the login screen. handleMessage
 * hops to the UI thread, startLoginAction collapses the activity stack toward the home activity,
 * and OpenLoginCallback then calls openLogin on the activity that was reached. openLogin logs in
 * directly when the message data carries both a credential and a token, and otherwise opens the
 * plain login screen.
 */
package app.signup

import android.app.Activity
import app.broker.AppServices
import com.connection.auth2.XYZSessionTokenType
import cylerel.activity.base.ActivityCollapser
import cylerel.activity.image.BaseStartupActivity
import cylerel.shared.activity.base.ActivityUpgradeCallback
import cylerel.shared.app.AppStartupParamsMgr
import cylerel.shared.app.BaseTwsPlatform
import org.json.JSONObject
import security.SecretMasker
import util.StringUtils
import utils.StringConverter
import utils.TaggedLogger

object SignupLogic {
    private val log = TaggedLogger("SignupLogic->")
    val handler: OpenLoginHandler = OpenLoginHandler()

    class OpenLoginHandler {
        // A null message or missing data leaves both fields null, which falls through to the plain
        // login branch; one field without the other is logged as an error and also takes that
        // branch.
        fun openLogin(msg: JSONObject?, activity: Activity) {
            val data = msg?.optJSONObject("data")
            val credential = data?.optString("credential")
            val token = data?.optString("token")

            when {
                StringUtils.isNotEmpty(credential) && StringUtils.isEmpty(token) ||
                        StringUtils.isNotEmpty(token) && StringUtils.isEmpty(credential) -> { //both params should be present
                    log.err("openLogin: credential OR token is missing")
                }
            }

            // Both values are masked before logging, and startup parameters are reset before the
            // login starts with them and the soft-token mask id.
            if (StringUtils.isNotEmpty(credential) && StringUtils.isNotEmpty(token)) {
                log.log(
                    "openLogin: with credential=${SecretMasker.mask(credential)} & token=${
                        SecretMasker.mask(
                            token
                        )
                    }", true
                )
                AppStartupParamsMgr.reset()
                BaseStartupActivity.startLoginActivityAndAuthenticate(
                    activity,
                    false,
                    StringConverter.convert(credential),
                    StringConverter.convert(token),
                    XYZSessionTokenType.SOFT_TOKEN.xyzMaskId()
                )
            } else {
                log.log("openLogin", true)
                BaseStartupActivity.startLoginActivity(activity, false)
            }
        }

        // A null activity drops the request; otherwise the stack collapses toward the home
        // activity class with the callback attached.
        fun startLoginAction(activity: Activity?, msg: JSONObject) {
            if (activity != null) {
                val openLoginCallback = OpenLoginCallback(msg)
                ActivityCollapser.getInstance().also {
                    it.collapseToActivityWithData(
                        activity,
                        AppServices.getRouter().getHomeActivityClass(),
                        openLoginCallback,
                        ActivityCollapser.CollapseResult(null, -1, -1)
                    )
                }
            }
        }

        // Any type other than "open_login", including null, is ignored.
        fun handleMessage(msg: JSONObject, type: String?, activity: Activity?): String? {
            when (type) {
                "open_login" -> {
                    BaseTwsPlatform.runOnUiThread { startLoginAction(activity, msg) }
                }
            }

            return null
        }

        // Holds the original message so openLogin can read it after the collapse; it acts only on
        // a level-up, and upgrading is allowed only when the final activity's class equals the
        // home activity class.
        private class OpenLoginCallback(private val msg: JSONObject) : ActivityUpgradeCallback {
            override fun onUpgradeStateChanged(finalActivity: Activity, didLevelUp: Boolean) {
                if (didLevelUp) {
                    handler.openLogin(msg, finalActivity)
                }
            }

            override fun canUpgrade(finalActivity: Activity): Boolean {
                return StringUtils.areEqual(finalActivity.javaClass, AppServices.getRouter().getHomeActivityClass())
            }
        }
    }
}
