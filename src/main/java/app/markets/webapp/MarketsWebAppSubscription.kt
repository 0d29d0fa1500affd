/*
 * Runs the markets web app as a subscription. Its URL logic has trading enabled and refresh
 * disabled. On start it registers a web-driven command with the shared control, and it removes
 * that command on unsubscribe. Incoming raw messages are filtered: handled URLs are dropped,
 * "native_header" messages go to the config listener on a scheduled task, and everything else goes
 * to the base class. The listener queues config-done types in a pending set, applies and empties
 * that set when configs finish or abort, tracks the current page, and maps menu state to the
 * configure menu on the UI thread.
 */
package app.markets.webapp

import account.Account
import config.ConfigEventListener
import cylerel.activity.base.BaseActivity
import cylerel.activity.base.NavigationRootCheck
import cylerel.activity.navmenu.NavMenuHandler
import cylerel.activity.webdrv.WebappConfigureMenuState
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppTypedUrlLogic
import cylerel.activity.webdrv.restapiwebapp.RestWebAppUrlLogic
import cylerel.impact.explore.ExploreTopDialects
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.app.BaseTwsPlatform
import cylerel.shared.web.WebAppUrlData
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject
import utils.AppUtils
import util.StringUtils
import webdrv.RestWebAppType
import webdrv.WebCommand
import webdrv.WebDrivenCommand

class MarketsWebAppSubscription(key: BaseSubscription.SubscriptionKey, urlData: WebAppUrlData?) :
    RestWebAppBaseSubscription(key, urlData) {
    /**
     * Created in onStart and passed to unsetCommand in onUnsubscribe, so it is null until the
     * subscription has started.
     */
    private var webDrivenCommand: WebDrivenCommand? = null
    /**
     * Copy-on-write set: any iteration sees a snapshot unaffected by concurrent adds, and a type
     * added twice is stored once.
     */
    private val pendingConfigs = CopyOnWriteArraySet<String?>()
    var currentPage: String? = ""

    private inner class MarketsUrlLogic : RestWebAppTypedUrlLogic(this@MarketsWebAppSubscription, RestWebAppType.MARKETS) {
        override fun getAccountUrl(account: Account): String = ""
        override fun getAccountPath(account: Account): String = ""
        override fun isTradingEnabled(): Boolean = true
        override fun isReadOnly(): Boolean = false
        override fun allowsRefresh(): Boolean = false
        override fun isSingleAccountOnly(): Boolean = false
    }

    /**
     * Refresh always reloads the whole web app.
     */
    override fun refreshContent() {
        reloadWebApp()
    }

    override fun createUrlLogic(): RestWebAppUrlLogic = MarketsUrlLogic()

    override fun createPayload(): WebCommand = VersionPayload(webAppVersion(), null)

    override fun getCommandType(): WebDrivenCommand.Type {
        return WebDrivenCommand.Type.TWS_WIDGETS
    }

    /**
     * Only NavigationRootCheck activities are handled. At the navigation root, the nav menu
     * handler chooses between going back and showing a dialog; other such activities use the base
     * handling. Activities without the check get no navigation here.
     */
    override fun onActivityNavigate(activity: BaseActivity<*>) {
        if (activity is NavigationRootCheck) {
            if(activity.isNavigationRoot) {
                NavMenuHandler.backOrShowDialog(activity, activity.navigationDrawer())
            } else {
                super.onActivityNavigate(activity)
            }
        }
    }

    val configListener = object : ConfigEventListener {
        override fun onConfigsAborted() {
            // Abort and finish both flush the pending types, so none carry over into the next
            // config round.
            applyConfigs(pendingConfigs)
            pendingConfigs.clear()
        }

        override fun onConfigsFinished() {
            applyConfigs(pendingConfigs)
            pendingConfigs.clear()
        }

        override fun onPageChanged(page: String?) {
            currentPage = page
        }

        override fun onConfigMessage(msgType: String?, accountId: String?, msg: String?) {
            // Only the config-done type is handled and queued; every other message type is
            // ignored.
            if (msgType == "COD_CONFIG_DONE") {
                handleConfigMessage(accountId, msgType, msg)
                pendingConfigs.add(msgType)
            }
        }

        override fun onMenuStateChanged(state: Boolean?) {
            // The menu is updated on the UI thread. Both null and false map to CLOSED.
            BaseTwsPlatform.runOnUiThread {
                webappMenuState().update(
                    when (state) {
                    true -> WebappConfigureMenuState.MARKETS_GENERAL
                    else -> WebappConfigureMenuState.CLOSED
                })
            }
        }
    }

    /**
     * Builds the command from the web app id, request id and TWS_WIDGETS type, then registers it.
     * onUnsubscribe undoes these steps in reverse order.
     */
    override fun onStart() {
        super.onStart()
        initWebApp()
        webDrivenCommand = WebDrivenCommand(webAppId(), requestId(), getCommandType().type())
        control.Control.getInstance().setCommand(webDrivenCommand)
    }

    override fun loggerName(): String {
        return "MarketsWebAppSubscription"
    }

    override fun onUnsubscribe() {
        control.Control.getInstance().unsetCommand(webDrivenCommand)
        releaseWebApp()
        super.onUnsubscribe()
    }

    class VersionPayload(version: String, extra: String?) : WebCommand(version, extra) {
        override fun consumePayload(payload: JSONObject) {
        }
    }

    @Throws(JSONException::class)
    override fun processRawMessage(rawMessage: JSONObject, action: String?): String? {
        // Handled URLs and native headers stop here with null; only other actions reach the base
        // processing.
        if (isUrlHandled(action)) return null
        if (StringUtils.areEqual("native_header", action)) {
            scheduleTask {
                configListener.onRawMessage(rawMessage)
            }
            return null
        }
        return super.processRawMessage(rawMessage, action)
    }

    override fun extractPayload(jsonObject: JSONObject): String? {
        // Returns the "P" object as a JSON string. A missing or non-object "P" throws
        // JSONException, which is logged and turned into null.
        return try {
            val pJson = jsonObject.getJSONObject("P")
            if (logger().extLogEnabled()) {
                logger().log(".preProcessReceivedData: ${StringUtils.formatForLog(
                    jsonObject.toString(), AppUtils.logSettings())}")
            }
            pJson.toString()
        } catch (ex: JSONException) {
            logger().err(".preProcessReceivedData${ex.message}")
            null
        }
    }

    override fun getSupportedActions(): List<String> {
        // Adds the markets action names to whatever the base class reports as supported.
        return super.getSupportedActions().apply { addAll(actionNames) }
    }

    companion object {
        /**
         * Actions this subscription claims beyond the base ones: the crypto watchlist plus four
         * explore dialects.
         */
        val actionNames = listOf(
            "get_crypto_watchlist",
            ExploreTopDialects.TOP_MARKET_MOVERS.actionName(),
            ExploreTopDialects.IPOS.actionName(),
            ExploreTopDialects.MOST_ACTIVE_OPTIONS.actionName(),
            ExploreTopDialects.TOP_TRADE_VOLUME.actionName()
        )
    }
}
