/*
 * Drives a rating web app shown in a bottom sheet and links it to Google Play's in-app review.
 * handleMessage routes incoming messages: "request_rating" starts the Play review flow,
 * "request_rating_dismissed" stores the suppression flag, and other actions go to the base class.
 * URL composition adds the rating type, the source process and an optional trigger set earlier
 * through setTrigger. The sheet is dismissed when the review flow ends, whether it succeeded or
 * not, and whenever an activity is attached. An SSO failure makes the sheet cancelable.
 */
package app.review

import android.app.Activity
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import cylerel.activity.base.BaseActivity
import cylerel.activity.rating2.RatingWebAppFragment
import cylerel.activity.webdrv.WebDrivenFragment
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppInitDataLogic
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.persistent.PersistentConfig
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.AppUtils
import utils.LogUtils
import util.StringUtils
import webdrv.RestWebAppType

class ReviewRatingWebApp(key: BaseSubscription.SubscriptionKey):
    RestWebAppBaseSubscription(key, null) {

    /**
     * Read only by composeURL, so setTrigger must be called before the URL is built for the value
     * to take effect, and a null or empty value leaves out the parameter.
     */
    private var trigger: String? = null

    fun setTrigger(trigger: String?) {
        this.trigger = trigger
    }

    @Throws(JSONException::class)
    override fun handleMessage(rawMessage: JSONObject, action: String?): String? {
        return when (action) {
            "request_rating" -> {
                requestReview()
                null
            }
            "request_rating_dismissed" -> {
                saveInfiniteFlag(rawMessage)
                null
            }
            else -> {
                super.handleMessage(rawMessage, action)
            }
        }
    }

    companion object {}

    override fun createUrlLogic(): RestWebAppUrlLogic {
        return ReviewUrlLogic(this)
    }

    inner class ReviewUrlLogic(webAppProvider: RestWebAppUrlLogic.UrlLogicParams) :
        RestWebAppInitDataLogic(webAppProvider, RestWebAppType.CES_and_RATING2, null) {
        override fun isCesAndRating(): Boolean {
            return true
        }

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
            val sb = super.composeURL(holder)
            AppUtils.addUrlParam(sb, "type", "requestRating")
            AppUtils.addUrlParam(sb, "srcProcess", "Rating Wizard")
            if (StringUtils.isNotEmpty(trigger)) {
                AppUtils.addUrlParam(sb, "trigger", trigger)
            }
            return sb
        }
    }

    override fun onSsoRequestFailed(errorCode: Int, errorMessage: String?): Boolean {
        val f = activityFeatures()
        if (f is RatingWebAppFragment) {
            val ratingWebAppFrag = f
            // When the host is a RatingWebAppFragment, the sheet is made cancelable before the
            // base failure handling runs.
            ratingWebAppFrag.setBottomSheetCancelable()
        }
        return super.onSsoRequestFailed(errorCode, errorMessage)
    }

    fun requestReview() {
        // Suppression is set first, so it holds even when there is no activity and the method
        // returns early.
        PersistentConfig.instance.setSuppressRatingWizard(true)
        val f = activityFeatures()
        val activity = f?.activity
        activity ?: return

        val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
        val reviewFlow: Task<ReviewInfo> = reviewManager.requestReviewFlow()
        // Both callbacks call activityFeatures() again when they fire, so dismissal targets
        // whatever fragment is current then, not one captured at request time.
        reviewFlow.addOnCompleteListener { reviewTask: Task<ReviewInfo> ->
            if (reviewTask.isSuccessful) {
                val reviewInfo: ReviewInfo = reviewTask.result
                // Completion is handled the same way whether or not the launch task succeeded:
                // log, then dismiss.
                reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener {
                    LogUtils.logWithFlag("In-app review in Play is completed.", true)
                    dismissRatingSheet(activityFeatures()?.fragment)
                }
            } else {
                // There was some problem, log or handle the error code.
                LogUtils.logError("There was some problem while requesting in-app review from Play. Error = " + reviewTask.exception?.message)
                dismissRatingSheet(activityFeatures()?.fragment)
            }
        }
    }

    @Throws(JSONException::class)
    fun saveInfiniteFlag(incomingMessage: JSONObject) {
        val data = incomingMessage.optJSONObject("data")
        if (data != null) {
            // getBoolean throws JSONException if "infinite" is missing or not a boolean, while a
            // missing "data" object leaves the stored flag unchanged.
            val isInfinite = data.getBoolean("infinite")
            PersistentConfig.instance.setSuppressRatingWizard(isInfinite)
        }
    }
    override fun onActivityAttached(activity: Activity?) {
        val f = activityFeatures()
        // Does not call super and dismisses any open rating sheet whenever an activity is
        // attached.
        dismissRatingSheet(f?.fragment)
    }

    fun dismissRatingSheet(fragment: Fragment?) {
        // Any other fragment, or null, is ignored.
        if (fragment is WebDrivenFragment.WebAppBottomSheetHost) {
            val bottomSheetHost = fragment
            bottomSheetHost.dismissWebAppBottomSheet()
        }
    }
}
