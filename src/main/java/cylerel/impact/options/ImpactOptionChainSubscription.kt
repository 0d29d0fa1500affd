/*
 * Drives an option chain screen: it loads the expirations for an underlying, or for a given
 * primary contract, through an OptionChain. It then loads the strikes of the chosen expiration and
 * fills the current page with one row key per strike that has a contract on the chosen call or put
 * side. It also tracks up to six selected contracts, each with a buy or sell mode and a count, and
 * can turn a list of legs into a combo identifier for the fragment to show. Quotes for the
 * underlying, and trading hours for one option contract, come through two OrderSubscriptions whose
 * listeners post record changes to the UI thread. Attach work for a fragment bound before
 * subscription waits in pendingTask until onSubscribe, and replies from chain and contract loads
 * are moved onto postTask before they change state.
 */
package cylerel.impact.options

import android.app.Activity
import android.os.Bundle
import chain.ComboIdentifier
import chain.ComboIdentifierCallback
import combo.ComboLegs
import chain.LoadCallback
import chain.OptionChain
import chain.OptionContracts
import chain.OptionExpiration
import chain.OptionStrike
import app.contract.ConidExchange
import app.contract.SecType
import control.Control
import control.Record
import fields.FieldIds
import fields.FieldSet
import cylerel.activity.base.ActivityFeatures
import cylerel.activity.quotes.QuotesSubscription
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import cylerel.shared.app.BaseTwsPlatform
import cylerel.shared.persistent.PersistentConfig
import cylerel.shared.persistent.UserPersistentStorage
import cylerel.shared.util.ValueConsumer
import conid.ConidKey
import quotes.ChainRequest
import marketdata.OrderSubscription
import control.RecordListener
import util.StringUtils
import utils.LogUtils
import java.util.concurrent.atomic.AtomicReference

/**
 * When primaryConid is given, the chain is rooted on that contract instead of the underlying and
 * weekly auto-selection is off; secondaryConid gets its own row key and stops the saved exchange
 * from being read; comboLegCount falls back to 1 when null.
 */
class ImpactOptionChainSubscription(key: BaseSubscription.SubscriptionKey, conid: String?, primaryConid: String?,
                                    val comboLegCount: Int?,
                                    secondaryConid: String?)
    : QuotesSubscription(key, conid) {

    var optionChain: OptionChain? = null
    var underlying: String? = null
    var exchange: String? = null
    var selectedExpiration: OptionExpiration? = null
    /**
     * Holds the contracts object of the expiration being loaded or shown; the failure callback
     * compares against it so a failure for a replaced expiration leaves the current one alone.
     */
    private var currentContracts: OptionContracts? = null
    var currency: String? = null
    /**
     * Sides found for the primary and secondary conids among the loaded strikes; null when the
     * conid is not found there.
     */
    var contractSide: Side? = null
    var otherContractSide: Side? = null
    /**
     * Row keys matching the primary and secondary conids, set while rows are rebuilt; secondaryRow
     * is reset to null on every rebuild.
     */
    var primaryRow: OptionContractKey? = null
    var secondaryRow: OptionContractKey? = null
    private var underlyingRecord: Record? = null
    private var optionRecord: Record? = null

    var reloading = false
    /**
     * Mutable because a secondary conid without an exchange is given the chain's exchange once
     * expirations load.
     */
    var secondaryConidEx = secondaryConid?.let { ConidExchange(it) }

    var expirations: List<OptionExpiration> = ArrayList()
    private var optionContracts: List<OptionStrike> = ArrayList()
    /**
     * LinkedHashMap keeps selections in the order they were made; toggleContractSelection caps it
     * at six entries.
     */
    val selectedContracts: HashMap<ConidExchange, ContractSelection> = LinkedHashMap()
    private var side = Side.CALL
    var mode = Mode.BUY

    val primaryConidEx = primaryConid?.let { ConidExchange(it) }

    private val recordListener = object : RecordListener { override fun onRecordChanged(record: Record) = postRecordUpdate(record) }

    private fun postRecordUpdate(
        record: Record
    ) {
        BaseTwsPlatform.runOnUiThread { updateFragmentFromRecord(record) }
    }

    private fun updateFragmentFromRecord(record: Record) {
        (fragment() as ImpactOptionChainFragment?)?.updateFromRecord(record)
    }

    private fun updateFragmentFromOptionRecord(record: Record) {
        (fragment() as ImpactOptionChainFragment?)?.updateFromOptionRecord(record)
    }

    /**
     * Only an ImpactOptionChainFragment is handled. underlying must be set before
     * readSavedExchange, because saved exchanges are keyed by it, and the record listeners are set
     * before expirations start loading.
     */
    private fun handleFragmentAttached(f1: ActivityFeatures?) {
        if (f1 is ImpactOptionChainFragment) {
            val underlying = f1.conidEx()
            this.underlying = underlying
            underlyingRecord = Control.getInstance().buildRecordForRequest(ConidExchange(underlying))
            recordSubscription.setListener(recordListener)
            recordSubscription.setRecord(underlyingRecord!!)
            optionRecordSubscription.setListener(optionRecordListener)
            optionRecord?.let { optionRecordSubscription.setRecord(it)}

            exchange = readSavedExchange()
            loadExpirations(exchange)
            f1.updateSelectedCount()
        }
    }

    /**
     * Quote fields for the underlying's record, forwarded to the fragment through recordListener.
     */
    private val recordSubscription = OrderSubscription(
        null, FieldSet(
            FieldIds.SYMBOL, FieldIds.LAST_PRICE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT,
            FieldIds.BID, FieldIds.ASK, FieldIds.BID_SIZE, FieldIds.ASK_SIZE, FieldIds.HIGH,
            FieldIds.LOW, FieldIds.VOLUME,
            FieldIds.CLOSE, FieldIds.OPEN, FieldIds.COMPANY_NAME, FieldIds.EXCHANGE, FieldIds.SEC_TYPE,
            FieldIds.MARKET_DATA_STATUS, FieldIds.IMPLIED_VOLATILITY
        )
    )

    private val optionRecordListener = object : RecordListener { override fun onRecordChanged(record: Record) { BaseTwsPlatform.runOnUiThread { updateFragmentFromOptionRecord(record) } } }
    /**
     * Trading hours, time zone and market open time, requested on one option contract chosen by
     * subscribeMarketOpeningTime.
     */
    private val optionRecordSubscription = OrderSubscription(
        null, FieldSet(
            FieldIds.TRADING_HOURS, FieldIds.TIME_ZONE, FieldIds.MARKET_OPEN_TIME
        )
    )

    override fun usesQuotesPage() = false

    /**
     * Rebuilds the current page's rows from optionContracts. A found primary conid's side replaces
     * the current side, and this includes a side just set by setSide. When mStaying is true, a
     * found secondary conid's side wins over both. For example, if the primary is a call and the
     * secondary a put, a reload with mStaying shows puts.
     */
    fun reloadContracts(mStaying: Boolean) {
        val ctx = pageTracker().currentPage()
        // The page is emptied first so rows from the previous expiration or side do not remain.
        ctx.clear()
        secondaryRow = null

        // Update sides
        primaryConidEx?.let {
            contractSide = findSideForConid(it)
        }
        secondaryConidEx?.let {
            if (mStaying) {
                otherContractSide = findSideForConid(it)
            }
        }
        side = contractSide ?: side
        side = if (mStaying) otherContractSide ?: side else side

        // Load contracts
        optionContracts.forEach {
            val isPrimary = matchesContractConid(it, primaryConidEx, side)
            val isSecondary = matchesContractConid(it, secondaryConidEx, side)
            val conidEx = it.conidExForSide(side)
            // Strikes with no contract on this side get no row, so the row count can be lower than
            // the strike count.
            if (StringUtils.isNotEmpty(conidEx)) {
                val conidExchange = ConidExchange(conidEx)
                val key = OptionContractKey(
                    it.strike(),
                    StringUtils.notNull(currency),
                    conidExchange)
                if (isPrimary) primaryRow = key
                if (isSecondary) secondaryRow = key
                // The selected flag is restored from selectedContracts so selections survive side
                // and expiration changes.
                key.setSelected(conidExchange in selectedContracts)
                ctx.add(key)
            }
        }

        (fragment() as ImpactOptionChainFragment?)?.reloadContracts(mStaying)
    }

    /**
     * Passing null reuses the already loaded chain when there is one, which reselects an
     * expiration without a new request.
     */
    fun clearSelection() {
        selectedExpiration = null
        clearSelectedContracts()
        (fragment() as ImpactOptionChainFragment?)?.updateSelectedCount()
        loadExpirations(null)
    }

    fun clearSelectedContracts() {
        selectedContracts.clear()
    }

    /**
     * The identifier arrives asynchronously. On success it is handed to the fragment inside
     * postTask, and a failure is only logged. comboLegCount defaults to 1 for the bottom sheet.
     */
    fun requestComboIdentifier(
        comboLegs: List<*>,
        displayMode: ComboDisplayMode
    ) {
        val combo = ComboLegs.fromLegs(comboLegs)
        Control.getInstance().requestComboIdentifier(combo, object : ComboIdentifierCallback {
            override fun fail(error: String?) {
                logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.fail " +
                    "Option chain combo identifier request failed. Reason: $error")
            }

            override fun onComboIdentifier(comboIdentifier: ComboIdentifier) {
                postTask {
                    val optionChainFragment: ImpactOptionChainFragment? = fragment() as ImpactOptionChainFragment?
                    if (optionChainFragment != null) {
                        optionChainFragment.displayMultiLegOptionDetailBottomSheet(comboIdentifier, comboLegs, displayMode, comboLegCount ?: 1)
                    } else {
                        logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor" +
                            ".onComboIdentifier ImpactOptionChainFragment" +
                            " is null at onComboIdentifier call.")
                    }
                }
            }
        })
    }

    /**
     * Does nothing until subscribed. An empty exchange with an existing chain reuses it. Otherwise
     * a new chain is built on the primary conid if one exists, or else on the underlying. The
     * secondary conid is passed only when its exchange equals exch.
     */
    fun loadExpirations(exch: String?) {
        if (!isSubscribed()) {
            logger().err(".requestExpirations failed due subscription is not subscribed")
            return
        }
        if (StringUtils.isEmpty(exch)) {
            val chain = optionChain
            if (chain != null) {
                expirations = chain.expirations()
                if (expirations.isNotEmpty()) {
                    selectExpiration(resolveSelectedExpiration())
                }
                (fragment() as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiration, optionChain)
                return
            }
        }

        progressIndicator.show()
        val hasPrimaryConid = hasPrimaryConid()

        optionChain = OptionChain(
            if (hasPrimaryConid) primaryConidEx!!.conidString() else underlying,
            if (StringUtils.areEqual(secondaryConidEx?.exchange(), exch))
                secondaryConidEx?.toString() else null,
            SecType.OPTIONS.code,
            exch
        )
        optionChain!!.load(hasPrimaryConid, ExpirationsLoadCallback())
    }

    fun hasPrimaryConid() = primaryConidEx != null
    /**
     * takeWhile relies on strikes being in ascending order. Only strikes with a contract on the
     * current side are counted, matching the rows reloadContracts adds. For example, with strikes
     * 10, 15 and 20, where 15 has no call, asking on CALL for 17 returns 1.
     */
    fun countContractsUpToStrike(strike: Double): Int {
        return optionContracts.takeWhile { it.strikeNum().toDouble() <= strike }
            .filter { StringUtils.isNotEmpty(it.conidExForSide(side)) }
            .count()
    }

    /**
     * The expiration's contracts are taken at the same index as its date in expirations, so
     * chain.contracts() must line up with expirations. If they are already the current contracts,
     * only the rows are redrawn.
     */
    fun selectExpiration(expiration: OptionExpiration?) {
        selectedExpiration = expiration
        if (expiration != null) {
            val contractsList = optionChain!!.contracts()
            val index = expirations.indexOfFirst { it.date() == expiration.date() }
            contractsList[index].let {
                if (it != currentContracts) {
                    (fragment() as ImpactOptionChainFragment?)?.showProgressBar()
                    currentContracts = it
                    it.load(object : LoadCallback {
                        override fun fail(text: String) {
                            LogUtils.logError("fail: $text")
                            postTask {
                                // The failure is applied only if no other expiration has been
                                // chosen since this load began.
                                if (currentContracts == it) {
                                    currentContracts = null
                                    (fragment() as ImpactOptionChainFragment?)?.reloadContracts(false)
                                }
                            }
                        }

                        override fun onLoaded() {
                            postTask {
                                optionContracts = it.contractsData()
                                currency = it.currency()
                                reloadContracts(true)
                                // Runs after optionContracts is set, because it reads the last
                                // strike.
                                subscribeMarketOpeningTime()
                            }
                        }
                    })
                } else {
                    (fragment() as ImpactOptionChainFragment?)?.reloadContracts(false)
                }
            }
        }
    }

    /**
     * A new selection uses the current mode with count 1. A seventh distinct contract is ignored
     * without notice, while removing always works.
     */
    fun toggleContractSelection(conidExchange: ConidExchange) {
        if (!selectedContracts.containsKey(conidExchange)) {
            if (selectedContracts.keys.size < 6) { // Max combo selection size
                selectedContracts[conidExchange] = ContractSelection(mode, 1)
            }
        } else {
            selectedContracts.remove(conidExchange)
        }
    }

    fun getSelectedContract(conidEx: ConidExchange) = selectedContracts[conidEx]

    fun currentSide() = side

    /**
     * Reloads with mStaying false, so the secondary conid's side is not applied over the new side.
     */
    fun setSide(newSide: Side) {
        this.side = newSide
        reloadContracts(false)
    }

    /**
     * Uses the last strike's call contract, or its put when the call is empty, as the source of
     * trading hours. The subscription is moved only when a different record comes back. An empty
     * strike list makes last() throw NoSuchElementException, which is caught and logged.
     */
    private fun subscribeMarketOpeningTime() {
        try {
            val lastOptionContract = optionContracts.last()
            var rightConidEx = lastOptionContract.callConidEx()
            if (StringUtils.isEmpty(rightConidEx)) {
                rightConidEx = lastOptionContract.putConidEx()
            }
            if (StringUtils.isNotEmpty(rightConidEx)) {
                val conidExchange = ConidExchange(rightConidEx)
                val newOptionRecord = Control.getInstance().buildRecordForRequest(conidExchange)
                if (newOptionRecord != null && newOptionRecord != optionRecord) {
                    optionRecord?.unsubscribe(optionRecordSubscription, false)
                    optionRecord = newOptionRecord
                    optionRecord?.subscribe(optionRecordSubscription, false)
                }
            }
        } catch (e: NoSuchElementException) {
            LogUtils.logError("ImpactOptionChain: No elements in contract, cannot subscribe to market opening time")
        }
    }

    override fun createChainRequest(conid: String?): ChainRequest = ImpactOptionChainRequest(conid)

    private fun OptionStrike.conidExForSide(side: Side) = when (side) {
        Side.CALL -> callConidEx()
        Side.PUT -> putConidEx()
    }

    /**
     * Compares only the conid part, so the same contract on another exchange still matches. A null
     * target never matches.
     */
    private fun matchesContractConid(strike: OptionStrike, target: ConidExchange?, side: Side): Boolean {
        if (target == null){
            return false
        }

        val ex  = when (side) {
            Side.CALL -> ConidExchange(strike.callConidEx())
            Side.PUT -> ConidExchange(strike.putConidEx())
        }

        return ex.conid() == target.conid()
    }

    /**
     * A new exchange clears the expiration and the selections, then reloads the chain and saves
     * the exchange under "exch" for the underlying. readSavedExchange reads that value on the next
     * attach. The same exchange does nothing.
     */
    fun changeExchange(exch: String) {
        if (exch != exchange) {
            selectedExpiration = null
            clearSelectedContracts()
            (fragment() as ImpactOptionChainFragment?)?.updateSelectedCount()
            loadExpirations(exch)

            UserPersistentStorage.getInstance()?.let {
                underlying?.let { conid ->
                    val params = it.getParamsFor(conid)
                    params["exch"] = exch
                    it.setParam(conid, params)
                }
            }
        }
    }

    /**
     * Only contracts that are already selected get a new count.
     */
    fun setSelectedContractCount(contract: ConidExchange, mTextCount: Int) {
        if (selectedContracts.containsKey(contract)) {
            selectedContracts[contract]!!.count = mTextCount
        }
    }

    /**
     * Returns the side of the first strike whose call or put conid matches, checking the call
     * first.
     */
    private fun findSideForConid(conidEx: ConidExchange): Side? {
        optionContracts.forEach { strike ->
            if (ConidExchange(strike.callConidEx()).conid() == conidEx.conid()) return Side.CALL
            if (ConidExchange(strike.putConidEx()).conid() == conidEx.conid()) return Side.PUT
        }
        return null
    }

    fun chainName(): String? {
        return optionChain?.let {
            it.exchange()
        }
    }

    inner class ExpirationsLoadCallback : LoadCallback {

        /**
         * Hides progress and, when the fragment has an activity, shows the error text in a dialog
         * on that activity's UI thread.
         */
        override fun fail(errorMessage: String) {
            progressIndicator.hide()
            LogUtils.logError("fail: $errorMessage")
            fragment()?.let { handler ->
                handler.activity?.let { activity ->
                    activity.runOnUiThread {
                        showFailureDialog(activity, errorMessage)
                    }
                }
            }
        }

        private fun showFailureDialog(activity: Activity, errorMessage: String) {
            val bundle = Bundle()
            bundle.putString("fail_dialog_text_key", errorMessage)
            activity.showDialog(193, bundle)
        }

        override fun onLoaded() {
            // the chain's reply comes on the connection thread; the expirations and views are updated on the UI
            postTask {
            progressIndicator.hide()
            onDataLoaded()
            expirations = optionChain!!.expirations()
            if (expirations.isNotEmpty()) {
                selectExpiration(resolveSelectedExpiration())
            }
            // The chain's exchange is stored back, so a load started with no exchange records the
            // one the chain used.
            exchange = optionChain!!.exchange()
            val secondary = secondaryConidEx
            // A secondary conid without an exchange is given the chain's exchange, so later
            // comparisons in loadExpirations can match it.
            if (secondary != null && StringUtils.isEmpty(secondary.exchange())) {
                secondaryConidEx = ConidExchange(secondary.conid(), exchange)
            }
            (fragment() as ImpactOptionChainFragment?)?.onExpirationsLoaded(expirations, selectedExpiration, optionChain)
            }
        }
    }

    /**
     * Callers check first that expirations is not empty. With auto-selection on, it returns the
     * first regular expiration. Otherwise, or when none is regular, it returns the first
     * expiration.
     */
    fun findPreferredExpiration(): OptionExpiration {
        if (shouldAutoSelectExpiration()) {
            expirations.firstOrNull { it.isRegular() }?.let {
                return it
            }
        }
        return expirations[0]
    }

    /**
     * Prefers the current selection, then the chain's default expiration, then
     * findPreferredExpiration. An irregular result is swapped for the preferred one while
     * auto-selection is on. For example, with weeklies hidden and a weekly as default, the first
     * regular expiration is chosen.
     */
    private fun resolveSelectedExpiration(): OptionExpiration {
        val result = selectedExpiration ?: optionChain!!.defaultExpiration()?.let { def ->
            expirations[expirations.indexOfFirst { it == def }]
        } ?: findPreferredExpiration()

        return if (result.isRegular() || !shouldAutoSelectExpiration()) result else findPreferredExpiration()
    }

    /**
     * With a secondary conid the result is null, so the first load does not use a saved exchange.
     */
    private fun readSavedExchange(): String? =
        if (secondaryConidEx != null) {
            null
        } else {
            UserPersistentStorage.getInstance()?.let { storage ->
                underlying?.let {
                    storage.getParamsFor(it)["exch"] as String?
                }
            }
        }

    fun hasInactiveExpiration() =
        expirations.firstOrNull { !it.isRegular() } != null

    /**
     * Auto-selection applies only without a primary conid and only when the hide-weeklies setting
     * is on.
     */
    private fun shouldAutoSelectExpiration() =
        if (hasPrimaryConid()) false else PersistentConfig.instance.isHideWeeklies

    /**
     * Only the listeners are cleared here; the records stay subscribed until onUnsubscribe.
     */
    override fun onFragmentUnbound(fragment: ActivityFeatures) {
        super.onFragmentUnbound(fragment)
        recordSubscription.setListener(null)
        optionRecordSubscription.setListener(null)
    }

    private val fragmentHandler = ValueConsumer<ActivityFeatures> {
        handleFragmentAttached(it)
    }

    // Holds the fragment handler until the subscription becomes active
    private val pendingTask = AtomicReference<ValueConsumer<ActivityFeatures>>()

    /**
     * Before subscription, the attach handler is stored so that onSubscribe can run it; binding
     * while subscribed runs it at once and drops any stored one.
     */
    override fun onFragmentBound(
        fragment: ActivityFeatures
    ) {
        super.onFragmentBound(fragment)
        if (isSubscribed()) {
            fragmentHandler.accept(fragment)
            pendingTask.set(null)
        } else {
            pendingTask.set(fragmentHandler)
        }
    }

    /**
     * The pending handler runs before the record subscriptions because it creates underlyingRecord
     * and sets the listeners they use.
     */
    override fun onSubscribe() {
        subscribeQuotes()
        pendingTask.getAndSet(null)?.accept(fragment())
        underlyingRecord?.subscribe(recordSubscription, false)
        optionRecord?.subscribe(optionRecordSubscription, false)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        underlyingRecord?.unsubscribe(recordSubscription, false)
        optionRecord?.unsubscribe(optionRecordSubscription, false)
    }

    enum class Side {
        CALL, PUT
    }

    enum class Mode {
        BUY, SELL,
    }

    class ContractSelection(val mode: Mode, var count: Int)

    private val progressIndicator = ProgressState(true)

    enum class ComboDisplayMode {
        RE_INITIALIZE_CURRENT,
        NEW_MULTI_LEG,
        ROLL_OVER,
    }

    /**
     * Row key for one strike on one side. ConidKey is built from the contract's conid and
     * exchange.
     */
    class OptionContractKey(
        val strike: String,
        val currency: String,
        conidEx: ConidExchange): ConidKey(conidEx)
}
