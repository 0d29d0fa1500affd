/*
 * Keeps the signed-in user's access rights and uses them to decide which features and links are
 * allowed. When a PIN is required and demo mode is on, init loads any stored response and requests
 * fresh rights from the remote API. A 2-second timer starts at the same time. The first of
 * success, failure or timeout to arrive marks the response as received. That first one also drains
 * the callbacks queued by whenReady. userAccessData, responseReceived and pendingCallbacks are
 * shared state. The received flag and the queue are always changed under the responseReceived
 * monitor, and reset clears all three.
 */
package app.uar

import android.content.Context
import control.Control
import control.LinksManager
import cylerel.shared.persistent.UserPersistentStorage
import cylerel.shared.uar.UserAccessRight
import cylerel.shared.web.ImpactRemoteAPI
import links.LinkType
import links.LinksDescriptor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import util.StringUtils
import utils.AppUtils
import utils.LogUtils
import cylerel.activity.selectcontract.ResultCallback
import links.LinkItem
import links.LinksCallback
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object UarDataManager {
    @JvmField
    val instance: UarDataManager = this

    private var userAccessData: UarData? = null
    private val responseReceived = AtomicBoolean(false)
    private val pendingCallbacks: MutableList<ResultCallback<Any?>> = CopyOnWriteArrayList()

    /**
     * Each default is derived from the one before it, so passing only the raw JSON parses the
     * whole chain; malformed text makes JSONObject throw JSONException, while missing keys just
     * give null, false or an empty list.
     */
    class UarData(
        val rawJson: String?,
        val root: JSONObject? = rawJson?.let { JSONObject(it) },
        val success: Boolean = root?.optBoolean("success") ?: false,
        val payload: JSONObject? = root?.optJSONObject("payload"),
        val user: JSONObject? = payload?.optJSONObject("user"),
        userHasAccessRights: JSONArray? = user?.optJSONArray("userHasAccessRights"),
        val accessRights: List<UserAccessRight?> = parseRights(userHasAccessRights)
    )

    /**
     * Rights whose "rightCode" is not known to UserAccessRight.getByKey are dropped, so an array
     * with one known and one unknown code gives a one-element list.
     */
    private fun parseRights(json: JSONArray?): MutableList<UserAccessRight?> {
        val rights: MutableList<UserAccessRight?> = ArrayList()

        if (json != null) {
            val length = json.length()

            if (length > 0) {
                for (index in 0..<length) {
                    val obj = json.getJSONObject(index)
                    val uar = UserAccessRight.getByKey(obj.optString("rightCode"))
                    if (uar != null) rights.add(uar)
                }
            }
       }

        return rights
    }

    fun saveRights(data: UarData) {
        val storage = UserPersistentStorage.getInstance()
        storage?.setSecret(data.rawJson)
    }

    /**
     * With no data loaded this is true. Once data is loaded it needs at least one right from the
     * account-management set.
     */
    val hasAccountManagementRights: Boolean
        get() = userAccessData?.let { data ->
            data.accessRights.any{ right ->
                UserAccessRight.ACCOUNT_MANAGEMENT_PERMISSIONS.contains(right)
            }
        } ?: true

    /**
     * Permissive until data exists: with null data every right is allowed, and afterwards only
     * rights in the parsed list are allowed.
     */
    fun isPermitted(userAccessRight: UserAccessRight): Boolean {
        return userAccessData.let { data -> data == null || data.accessRights.contains(userAccessRight) }
    }

    fun hasRight(userAccessRight: UserAccessRight): Boolean = isPermitted(userAccessRight)

    fun init(context: Context) {
        val control = Control.getInstance()

        // The stored response is loaded before the request so that handleFailure has something to
        // fall back on if the request fails or times out.
        if (control.pinRequired().buildRecordByCode() && Control.isDemoMode()) {
            val storage = UserPersistentStorage.getInstance()
            val savedRights = storage?.getSecret()

            if (StringUtils.isNotEmpty(savedRights)) {
                userAccessData = UarData(savedRights)
            }

            val userLogin = AppUtils.userLogin()

            if (StringUtils.isNotEmpty(userLogin)) {
                // The flag is cleared before the timer and the request start, so whichever of them
                // finishes first can claim the response with compareAndSet.
                responseReceived.set(false)
                scheduleTimeout()
                ImpactRemoteAPI.requestUserAccessRights(context, UarFetchCallback())
            }
        }
    }

    private fun scheduleTimeout() {
        val timer = Timer()
        // After 2000 ms this reports a failure; if a response already arrived, handleFailure
        // returns at its compareAndSet, so the timer can always be left to fire.
        timer.schedule(object : TimerTask() {
            override fun run() {
                handleFailure("User Access Rights request timed out.")
                timer.cancel()
            }
        }, 2000)
    }

    // Queues the callback until the UAR response (or its failure) arrives; otherwise answers at once
    fun whenReady(callback: ResultCallback<Any?>) {
        // Checking and queuing under the same lock that handleSuccess and handleFailure use to
        // drain the queue means a callback cannot be added just after the drain and then never
        // called.
        synchronized(responseReceived) {
            if (!responseReceived.get()) {
                pendingCallbacks.add(callback)
                return
            }
        }
        // Called outside the lock with the current data, which may be null if no response ever
        // arrived.
        callback.onSuccess(userAccessData)
    }

    fun getLinks(linkType: String): MutableList<LinkItem?>? {
        var links = LinksManager.getInstance().getLinks()[linkType]

        // Whether to filter is decided only from the first link's subtype, and the filter uses
        // whatever rights are loaded now; with none loaded, filterLinks returns an empty list.
        if (links?.isNotEmpty() == true && links[0]!!.hasSubType()) {
            val linksDescriptor = links[0]!!.subType()

            if (needsUarFilter(linksDescriptor)) {
                links = filterLinks(links, userAccessData)
            }
        }
        return links
    }

    fun fetchLinks(linkType: String, linkProcessor: LinksCallback) {
       // For link types that need filtering, the links request is deferred until the rights are
       // known, so the filter never runs on data that has not arrived yet.
       if (needsUarFilter(linkType)) {
           whenReady(LinksRequestCallback(linkType, linkProcessor))
       } else {
           LinksManager.getInstance().getOrRequestLinks(linkType, linkProcessor)
            // Proceed to request the links
       }
    }

    private fun needsUarFilter(linkType: String?): Boolean {
        return Control.getInstance().pinRequired().buildRecordByCode() && Control.isDemoMode() && isUarApplicable(linkType)
    }

    private fun isUarApplicable(linkType: String?): Boolean {
        val linkTypeDescriptor = LinkType.getByLinkType(linkType)
        return linkTypeDescriptor != null && linkTypeDescriptor.isUarApplicable
    }

    private fun filterLinks(links: MutableList<LinkItem?>?, userAccessData: UarData?): MutableList<LinkItem?> {
        // Without successful data holding at least one right, every link is hidden rather than
        // shown.
        if (links == null || userAccessData == null || !userAccessData.success || userAccessData.accessRights.isEmpty()) return ArrayList()
        else {
            val list: MutableList<LinkItem?> = ArrayList()
            for (linkItem in links) {
                val linksDescriptor = LinksDescriptor.getByLinkKey(linkItem!!.linkKey())

                // A link is kept only if its key maps to a descriptor and that descriptor either
                // names no right or names one the user holds; links with unknown keys are dropped.
                if (linksDescriptor != null && (linksDescriptor.uar() == null || userAccessData.accessRights.contains(
                        linksDescriptor.uar()
                    ))
                ) {
                    list.add(linkItem)
                }
            }
            return list
        }
    }

    private class LinksRequestCallback internal constructor(
        private val linkType: String,
        private val linkProcessor: LinksCallback
    ) :
        ResultCallback<Any?> {
        override fun onFailure(errorMessage: String?) {
            LogUtils.logError("UARDataManager: failed to getOrRequestLinks. Reason: $errorMessage")
            linkProcessor.onFailure(errorMessage)
        }

        override fun onSuccess(result: Any?) {
            // The result is whatever whenReady or the drain passed, which can be null when no data
            // was ever loaded.
            registerWithLinks(result as UarData?)
        }

        private fun registerWithLinks(uarData: UarData?) {
            val linksManager = LinksManager.getInstance()
            linksManager.requestLinks(
                linkType, true,
                UarLinkFilter(linkType, uarData, linkProcessor)
            )
        }


        class UarLinkFilter(
            private val linkType: String,
            private val data: UarData?,
            private val linkProcessor: LinksCallback
        ) : LinksCallback {

            override fun onFailure(error: String?) {
                linkProcessor.onFailure(error)
            }

            /**
             * Replaces the list for this link type inside the received map before forwarding it; a
             * null or empty list is forwarded unchanged.
             */
            override fun onLinksReceived(links: MutableMap<String?, MutableList<LinkItem?>?>) {
                val linksOfType = links[linkType]
                if (LogUtils.isNotEmpty(linksOfType)) {
                    val filteredData = filterLinks(linksOfType, data)
                    links[linkType] = filteredData
                }
                linkProcessor.onLinksReceived(links)
            }
        }
    }

    private class UarFetchCallback internal constructor() : ResultCallback<Any?> {
        override fun onFailure(errorMessage: String?) {
            handleFailure("UARDataManager: failed to get UAR data from the API. Reason: $errorMessage")
        }

        override fun onSuccess(result: Any?) {
            handleUarResponse(result as String?)
        }

        private fun handleUarResponse(data: String?) {
            try {
                // The data is stored before the waiters run, so code they call (isPermitted,
                // getLinks) already sees the new rights. If parsing throws, setUserData is skipped
                // and the earlier data stays in place.
                val userAccessData = UarData(data).also {
                    setUserData(it)
                }
                handleSuccess(userAccessData)
                // The raw JSON is persisted only after parsing succeeded, so the next init can
                // load it as the fallback.
                saveRights(userAccessData)

                if (Control.isDebugMode()) {
                    LogUtils.logWithFlag("Received UAR JSON: $data", true)
                }
            } catch (e: JSONException) {
                handleFailure("Service response ($data) processing error: " + e.message)
            }
        }
    }

    /**
     * Only the first call after the flag was cleared does anything. If stored data exists, the
     * waiters get onSuccess with it instead of the error, so callers see a failure only when there
     * is nothing to fall back on.
     */
    private fun handleFailure(errorMessage: String?) {
        val callbacks = synchronized(responseReceived) {
            if (!responseReceived.compareAndSet(false, true)) return
            ArrayList(pendingCallbacks).also { pendingCallbacks.clear() }
        }

        if (userAccessData != null) {
            for (callback in callbacks) callback.onSuccess(userAccessData)

            LogUtils.logError("UARDataManager: requesting UAR failed. Using stored UAR Response.")
            LogUtils.logError(errorMessage)
        } else {
            LogUtils.logError("UARDataManager: requesting UAR failed. No stored UAR response. Proceeding with fail.")
            for (callback in callbacks) callback.onFailure(errorMessage)
        }
    }

    private fun handleSuccess(data: UarData) {
        // Same single-settlement rule as handleFailure: a late success after a timeout is dropped
        // here, although the data and storage were already updated by the caller.
        val callbacks = synchronized(responseReceived) {
            if (!responseReceived.compareAndSet(false, true)) return
            ArrayList(pendingCallbacks).also { pendingCallbacks.clear() }
        }

        for (callback in callbacks) callback.onSuccess(data)
    }

    fun setUserData(data: UarData?) {
        this.userAccessData = data
    }

    /**
     * After reset, whenReady queues callbacks again until a later init settles the response.
     */
    fun reset() {
        synchronized(responseReceived) {
            responseReceived.set(false)
            pendingCallbacks.clear()
            userAccessData = null
        }
    }
}
