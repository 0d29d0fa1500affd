/*
 * Base for contract-details sections backed by a REST web app. Each section gets its own
 * subscription, keyed by class and contract. The subscription registers itself with the activity's
 * subscription manager. When market data is enabled, it also owns a RecordFragmentBinder. The
 * binder is attached and registered when the fragment is bound, detached when it is unbound, and
 * unregistered on stop or detach. Market-data field flags are gathered per security type in one
 * shared map.
 */
package cylerel.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View
import app.contract.ConidExchange
import app.contract.SecType
import control.Control
import control.FieldIdSnapshot
import control.Record
import cylerel.activity.base.ActivityFeatures
import contractdetails.ContractDetailsData
import app.broker.SubscriptionManager
import cylerel.activity.contractdetails4.ContractDetails4Tab
import cylerel.activity.contractdetails4.RecordFragmentBinder
import cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import cylerel.activity.webdrv.restapiwebapp.RestWebAppBaseSubscription
import cylerel.activity.webdrv.restapiwebapp.RestWebAppFragment
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription.SubscriptionKey
import cylerel.shared.web.WebAppUrlData
import java.util.concurrent.ConcurrentHashMap
import fields.FieldIds
import fields.FieldSet
import org.json.JSONException
import util.StringUtils
import webdrv.WebAppType

abstract class ContractDetails4BaseWebappFragment<SubsT : ContractDetails4BaseWebappFragment.WebappSubscription> :
    RestWebAppFragment<SubsT>(),
    ContractDetails4Tab {
    /**
     * Built in onAttach. fragmentLogic() throws until then.
     */
    private var fragLogic: ContractDetails4SectionFragLogic? = null

    protected abstract fun createSubscriptionInstance(
        key: SubscriptionKey?,
        fragLogic: ContractDetails4SectionFragLogic?,
        sectionDescriptor: ContractDetails4SectionDescriptor?,
        record: Record?,
        isEligibleOrBag: Boolean
    ): SubsT

    /**
     * Each instance registers itself with the subscription manager during construction, under the
     * carousel index from fragLogic.
     */
    abstract class WebappSubscription(
        key: SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        marketDataEnabled: Boolean
    ) :
        RestWebAppBaseSubscription(key, sectionDescriptor.restWebAppDataHolder(record)) {
        val sectionDescriptor: ContractDetails4SectionDescriptor
        val record: Record
        val marketDataEnabled: Boolean
        private val contractDetailsData: ContractDetailsData?
        private val conidEx: String?
        private val recordBinder: RecordFragmentBinder?

        init {
            this.sectionDescriptor = sectionDescriptor
            this.record = record
            this.marketDataEnabled = marketDataEnabled
            var cdSubscManager: SubscriptionManager? = fragLogic.getSubscriptionManager()
            if (cdSubscManager != null) {
                cdSubscManager.registerSubscription(this, fragLogic.getCarouselIdx())
            } else {
                getLogger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
            // These must be assigned before createRecordBinder runs, because it reads
            // contractDetailsData to pick the flags.
            this.contractDetailsData = fragLogic.getContractDetailsData()
            this.conidEx = fragLogic.getLegsPosition()
            this.recordBinder = createRecordBinder()
        }

        protected fun createRecordBinder(): RecordFragmentBinder? {
            // With market data disabled there is no binder. Every later binder call is then
            // skipped by its null check.
            if (!marketDataEnabled) return null
            val record = this.record
            val flags = sectionDescriptor.sectionMktDataFlags(contractDetailsData)
            return WebappRecordBinder(record, flags)
        }

        inner class WebappRecordBinder(record: Record, mktFlags: FieldSet) :
            RecordFragmentBinder(record, mktFlags, null) {
            override fun updateFragment(fragment: ContractDetails4Tab, record: Record, snapshot: FieldIdSnapshot?) {
                // Every update with market data enabled marks the subscription as awaiting data,
                // even when the update is not forwarded.
                if (marketDataEnabled && !isAwaitingData()) {
                    setAwaitingData(true)
                }
                if (shouldForwardUpdates()) {
                    super.updateFragment(fragment, record, snapshot)
                }
            }
        }

        /**
         * Defaults to false, so record updates reach the fragment only in subclasses that return
         * true.
         */
        open fun shouldForwardUpdates(): Boolean {
            return false
        }

        override fun onFragmentBound(fragment: ActivityFeatures) {
            super.onFragmentBound(fragment)
            if (recordBinder != null) {
                // The binder is attached before register, so the first update already has a
                // fragment to deliver to.
                recordBinder.attachFragment(fragment as ContractDetails4Tab)
            }
            if (recordBinder != null) {
                recordBinder.register()
            }
        }

        override fun onFragmentUnbound(fragment: ActivityFeatures) {
            if (recordBinder != null) {
                // Only detaches the fragment. The record listener stays registered until onStopped
                // or onFragmentDetached.
                recordBinder.detachFragment()
            }
            super.onFragmentUnbound(fragment)
        }

        override fun onStopped() {
            if (recordBinder != null) {
                recordBinder.unregister()
            }
            super.onStopped()
        }

        override fun shouldSkipRequest(): Boolean {
            // With market data enabled and no exchange on the record, the request is never
            // skipped. Otherwise the superclass decides.
            if (marketDataEnabled && StringUtils.isNullOrEmpty(record.getExchange())) {
                return false
            }
            return super.shouldSkipRequest()
        }

        override fun onFragmentDetached(f: ActivityFeatures?) {
            if (recordBinder != null) {
                recordBinder.unregister()
            }
            super.onFragmentDetached(f)
        }

        override fun findRecord(conidExStr: String): Record {
            // Looks up the record by the parsed conid-exchange string, together with the legs
            // position stored at construction.
            return Control.getInstance().getRecord(ConidExchange(conidExStr), conidEx)
        }

        /**
         * The first flags seen for a security type are copied into the map. Later calls merge into
         * the stored set, so flags only accumulate.
         */
        protected override fun updateFlags(record: Record, flagsHolder: FieldSet) {
            val secType = record.secTypeObj()
            var flags = sFlagsByType.get(secType)
            if (flags == null) {
                flags = FieldSet(flagsHolder)
                sFlagsByType.put(secType, flags)
            } else {
                flags!!.mergeFrom(flagsHolder)
            }
        }

        companion object {
            private val DEFAULT_FLAGS: FieldSet =
                FieldSet(FieldIds.DEFAULT_FIELD, FieldIds.DEFAULT_EXTRA_FIELD)
            /**
             * Shared by every subscription. STOCK starts with DEFAULT_FLAGS, so stock flags merge
             * into that same instance.
             */
            val sFlagsByType: ConcurrentHashMap<SecType, FieldSet> =
                ConcurrentHashMap<SecType, FieldSet>().apply { put(SecType.STOCK, DEFAULT_FLAGS) }
        }
    }

    protected final override fun newSubscriptionInstance(key: SubscriptionKey, urlData: WebAppUrlData?): SubsT {
        val fragLogic = fragmentLogic()
        val record = fragLogic.getRecord()
        val secType = record.secTypeObj()
        return createSubscriptionInstance(
            key,
            fragLogic,
            fragLogic.getSectionDescriptor(),
            record,
            secType.isInEligibleList() || secType == SecType.BAG
        )
    }

    override fun createSubscriptionKeyImpl(
        className: String,
        existingKey: SubscriptionKey?,
        appendedNameSuffix: Int
    ): SubscriptionKey {
        return super.createSubscriptionKeyImpl(
            className + "_" + fragmentLogic().getConidExchange(),
            existingKey,
            appendedNameSuffix
        )
    }

    protected override fun isWebViewVScrollVisible(): Boolean {
        return false
    }

    protected override fun isWebViewHScrollVisible(): Boolean {
        return false
    }

    protected override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_in_nestedscrollview
    }

    protected override fun supportsAccountChange(): Boolean {
        return false
    }

    protected override fun onBackPressed(): Boolean {
        return false
    }

    override fun subscriptionManager(): SubscriptionManager? {
        val activity = getActivity()
        // Uses the hosting activity as the manager only when it implements SubscriptionManager;
        // otherwise returns null.
        return if (activity is SubscriptionManager) activity else null
    }

    override fun onAttach(context: Context) {
        // The logic is created before super.onAttach runs.
        fragLogic = ContractDetails4SectionFragLogic(getArguments(), this)
        super.onAttach(context)
    }

    @Throws(JSONException::class)
    protected override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val subscription: WebappSubscription = getOrCreateSubscription()
        // a fresh start clears the awaiting-data state
        if (savedInstanceState == null && subscription.isAwaitingData()) {
            subscription.setAwaitingData(false)
        }
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return checkNotNull(fragLogic) { "Fragment logic was not initialized" }
    }

    @Throws(JSONException::class)
    protected override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragmentLogic().attachView(view)
    }

    protected override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO
    }
}
