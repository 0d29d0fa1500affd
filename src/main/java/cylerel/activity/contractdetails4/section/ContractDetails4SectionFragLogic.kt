/*
 * Reads a contract-details section fragment's arguments once, at construction, into the contract
 * key, carousel index, section descriptor and portfolio record, and hands them to the fragment and
 * its subscription. Contract data is built from the arguments on first request and then cached.
 * When the host asks for refresh notifications, a local broadcast receiver is created here,
 * registered by attachView and removed by unregisterRefreshReceiver. It forwards matching
 * broadcasts to whatever host is current, so clearHost silences it.
 */
package cylerel.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import control.Control
import control.Record

import contractdetails.ContractDetailsData
import app.broker.SubscriptionManager
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import cylerel.activity.contractdetails4.ContractDetails4Tab
import cylerel.app.TwsApp
import cylerel.shared.util.ContractUtils

import app.contract.ConidExchange

class ContractDetails4SectionFragLogic(args: Bundle?, host: ContractDetails4Tab?) {

    private var host: ContractDetails4Tab? = host
    val arguments: Bundle? = args
    private val conidExchange: String? = arguments?.getString("cylerel.activity.conidExchange")
    /**
     * Int.MAX_VALUE both when the key is absent and when there are no arguments; the carousel
     * index below follows the same rule.
     */
    private val counter: Int = arguments?.getInt("cylerel.intent.counter", Int.MAX_VALUE) ?: Int.MAX_VALUE
    private val carouselIdx = arguments?.getInt("cylerel.activity.contractdetails4.carousel_idx", Int.MAX_VALUE) ?: Int.MAX_VALUE
    private val sectionDescriptorName: String? = arguments?.getString("contract_detail4_section_name")
    private val sectionDescriptor: ContractDetails4SectionDescriptor? =
        sectionDescriptorName?.let {
            ContractDetails4SectionDescriptor.byCodeName(it)
        }

    private var contractDetailsData: ContractDetailsData? = null

    // Forwards tab refresh broadcasts to the host when it asked for them
    private val tabsRefreshReceiver: BroadcastReceiver? = if (host?.notifyRefresh() == true) {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == getRefreshAction()) {
                    getHost()?.onTabRefresh()
                }
            }
        }
    } else null

    private val legsPosition: String? = arguments?.getString("cylerel.activity.legs.position")

    /**
     * Initialized after legsPosition, which it reads; moving it above that property would pass
     * null. There is no record without a conidExchange, and getRecord() then throws.
     */
    private val record: Record? = conidExchange?.let {
        Control.getInstance().getPortfolioStoreLazy().getOrCreateRecord(ConidExchange(it), null, legsPosition)
    }

    /**
     * Bundle.getInt without a default yields 0 for a missing key, so this is null only when there
     * are no arguments.
     */
    private val intentCounter: Int? = arguments?.getInt("cylerel.intent.counter")

    fun getHost(): ContractDetails4Tab? = host

    fun clearHost() {
        host = null
    }

    /**
     * Null after clearHost, or when the host's context does not implement SubscriptionManager.
     */
    fun getSubscriptionManager(): SubscriptionManager? = host?.getContext() as? SubscriptionManager

    fun getCounter() = counter

    fun getLegsPosition() = legsPosition

    fun getSectionDescriptor() =
        sectionDescriptor ?: error("Section descriptor was not found")
    fun getRecord() = record ?: error("Record was not found")

    /**
     * Repeated calls return the same cached instance.
     */
    fun getContractDetailsData(): ContractDetailsData {
        contractDetailsData?.let { return it }
        val args = arguments
        if (args != null) {
            return ContractDetailsData(args).also {
                contractDetailsData = it
            }
        } else {
            throw IllegalArgumentException(
                "ContractDetailsData object can't be created. " +
                        "Fragment has no arguments"
            )
        }
    }

    /**
     * The receiver is registered on the application-wide LocalBroadcastManager, so it stays
     * registered until unregisterRefreshReceiver is called.
     */
    fun attachView(rootView: View) {
        sectionDescriptor?.let {
            ContractUtils.applyMargins(rootView, it.sideMargins(), it.topBottomMargins())
        }
        tabsRefreshReceiver?.apply {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
                .registerReceiver(this, IntentFilter(getRefreshAction()))
        }
    }

    fun unregisterRefreshReceiver() {
        tabsRefreshReceiver?.apply {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
                .unregisterReceiver(this)
        }
    }

    fun getCarouselIdx(): Int = carouselIdx

    fun getSectionPosition(): ContractDetails4SectionDescriptor.SectionPosition =
        ContractDetails4SectionDescriptor.SectionPosition.byCodeName(arguments?.getString("CD4_FRAGMENT_UI_POSITION"))

    fun getConidExchange(): String? = conidExchange

    /**
     * Example: an intent counter of 3 gives "cd4_tabs_refresh3"; a broadcast must use this exact
     * action to reach this tab's receiver.
     */
    fun getRefreshAction(): String = if (intentCounter != null) {
        "cd4_tabs_refresh$intentCounter"
    } else {
        "cd4_tabs_refresh"
    }
}
