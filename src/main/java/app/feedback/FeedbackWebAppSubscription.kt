/*
 * Hosts a feedback web app in a bottom sheet, turns its "upload_logs" messages into a log upload
 * and reports the result back. A message reaches processWebAppMessage, then submitFeedback reads
 * the form fields, and the upload starts on the UI thread. When it finishes, onLogUploaded passes
 * the file name to sendUploadLogNotice, which echoes it to the web app and shows a snackbar.
 * Separately, processUrlData raises uploadPending, and the next onShown callback clears it and
 * dismisses the bottom sheet. Finishing the web app only dismisses the sheet.
 */
package app.feedback

import cylerel.activity.base.BaseActivity
import cylerel.activity.webdrv.WebDrivenFragment
import cylerel.activity.webdrv.WebDrivenSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppInitDataLogic
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.app.AppBuildInfo
import cylerel.shared.log.Uploader
import cylerel.shared.web.WebAppUrlData
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import strings.ResourceStrings
import app.broker.DialogFactory
import screen.ActivityUtils
import utils.ClientIdentity
import utils.LogUtils
import utils.AppUtils
import webdrv.RestWebAppType

class FeedbackWebAppSubscription(key: BaseSubscription.SubscriptionKey, webAppInitData: WebAppUrlData) :
    RestWebAppBaseSubscription(key, webAppInitData) {
    // set when new url data arrives; the bottom sheet is dismissed the next time the web app is shown
    private val uploadPending = AtomicBoolean(false)

    /**
     * Adds an onShown hook to the base callbacks, so every time the web app is shown the pending
     * flag is checked and consumed.
     */
    override fun createWebAppCallbacks(): WebDrivenSubscription.WebAppCallbacks = super.createWebAppCallbacks().onShown {
        refreshPendingUpload()
    }

    override fun processUrlData(urlData: JSONObject) {
        // The flag is raised before the base processing runs, so a show that processing triggers
        // already finds it set.
        uploadPending.set(true)
        super.processUrlData(urlData)
    }

    override fun finishWebApp(activity: BaseActivity<*>) {
        // Does not call the base finish; closing means dismissing the host bottom sheet, and
        // nothing happens if the fragment is not a BottomSheetHost.
        dismissBottomSheet()
    }

    /**
     * Without init data, a fresh default WebAppUrlData is built and a warning logged, so the URL
     * logic always gets a non-null object.
     */
    override fun createUrlLogic(): RestWebAppUrlLogic = with(initData ?: WebAppUrlData().also {
        logger().warning(".newLogicInstance no webapp init data. New one created")
    }) {
        FeedbackUrlLogic(this@with)
    }

    override fun loggerName(): String = "FeedbackWebAppSubscription"

    /**
     * Handles only the "upload_logs" action, matched case-insensitively, and only when
     * isUrlHandled rejects it; every branch returns null, so no reply text is sent.
     */
    override fun processWebAppMessage(rawMessage: JSONObject, action: String): String? = when (!isUrlHandled(action) && LogUtils.equalsIgnoreCaseNullable("upload_logs", action)) {
        true -> {
            submitFeedback(rawMessage)
            null
        }
        else -> null
    }

    /**
     * Posts {"action":"upload_logs","data":{"file_name":fileName}}; the snackbar still appears
     * when the web app is gone or building the JSON fails.
     */
    fun sendUploadLogNotice(fileName: String) {
        if (webApp() != null) {
            try {
                sendToWebApp(
                    JSONObject().put(
                        "action",
                        "upload_logs"
                    ).put("data", JSONObject().put("file_name", fileName))
                )
            } catch (e: JSONException) {
                logger().err(".onLogUploaded error occurred.", e)
            }
        }
        showSubmittedSnackBar()
    }

    fun showSubmittedSnackBar() {
        // The snackbar is shown only if the current activity is a BaseActivity; otherwise the
        // notice is silently skipped.
        val currentActivity = DialogFactory.getCurrentActivity()
        if (currentActivity is BaseActivity<*>) {
            ActivityUtils.showSnackBar(currentActivity.snackBarView(), ResourceStrings.getString(R.string.RESPONSE_SUBMITTED))
        }
    }

    fun submitFeedback(payload: JSONObject) {
        // Missing keys fall back to false and empty strings, so a payload without category or desc
        // yields the description ": ".
        val addScreenshot = payload.optBoolean("add_screenshot", false)
        val category = payload.optString("category", "")
        val desc = payload.optString("desc", "")
        // Fields are read on the calling thread and only the upload itself is posted to the UI
        // thread.
        runInUiThread {
            submitUploadLogs(addScreenshot, category, desc)
        }
    }

    private fun refreshPendingUpload() {
        // getAndSet clears the flag in the same step it is read, so one url-data arrival causes at
        // most one dismissal.
        if (uploadPending.getAndSet(false)) {
            dismissBottomSheet()
        }
    }

    private fun dismissBottomSheet() {
        val fragment = fragmentProvider()?.fragment
        if (fragment is WebDrivenFragment.BottomSheetHost) {
            fragment.dismissWebAppBottomSheet()
        }
    }

    private fun submitUploadLogs(addScreenshot: Boolean, category: String, desc: String) {
        // The description joins category and text, for example category "bug" and desc "crash"
        // give "bug: crash".
        Uploader.upload(
            activity(), false, addScreenshot,
            "$category: $desc", Uploader.LogType.FEEDBACK,
            { fileName -> onLogUploaded(fileName) },
            null
        )
    }

    private fun onLogUploaded(fileName: String?) {
        // The non-null assertion throws if the uploader reports a null file name.
        sendUploadLogNotice(fileName!!)
    }

    inner class FeedbackUrlLogic(webAppInitData: WebAppUrlData) :
        RestWebAppInitDataLogic(this@FeedbackWebAppSubscription, RestWebAppType.CES_and_RATING2, webAppInitData) {
        /**
         * Configures a bottom-sheet page that sends SSO params, has no navigation bar, back
         * navigation, progress or external links, and closes on finish.
         */
        override fun reloadOnResume(): Boolean = false
        override fun supportsBackNavigation() = false

        override fun showNavigationBar() = false
        override fun sendsSsoParams() = true
        override fun showInBottomSheet() = true

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder = super.composeURL(holder).apply {
            AppUtils.appendParam(
                this,
                "clientVersion",
                "Android/${if (AppBuildInfo.isNightlyBuild()) "Nightly" else "Prod"}/${ClientIdentity.getInstance().version}"
            )
            AppUtils.appendParam(this, "type", "general")
            AppUtils.appendParam(this, "srcProcess", this@FeedbackWebAppSubscription.initDataOrDefault.sourceProcess())
        }

        override fun showProgress(): Boolean = false
        override fun allowExternalLinks(): Boolean = false
        override fun keepAliveInBackground(): Boolean = false

        override fun closeOnFinish(): Boolean = true
    }

    companion object
}
