/*
 * Feeds an option detail bottom sheet with live data from three kinds of records: the option
 * itself, each of its legs, and an underlying record found through the option's underlying code.
 * subscribe attaches one listener per kind, each with its own field set, and unsubscribe removes
 * them in the same order. Listener callbacks do nothing unless a fragment is bound. When one is
 * bound, they hop to the UI thread and push the record into the bound
 * ImpactOptionDetailBottomSheetFragment. Swapping the option or underlying record while subscribed
 * turns the subscription off and on around the change.
 */
package impact.options

import fields.FieldIds
import fields.FieldSet
import control.Control
import control.Record
import control.RecordListener
import cylerel.activity.base.ActivityFeatures
import cylerel.impact.options.details.ImpactOptionDetailBottomSheetFragment
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.activity.base.StatefulSubscriptionActivity
import cylerel.shared.ui.ImpactOptionGreekView

class ImpactOptionDetailSubscription(key: BaseSubscription.SubscriptionKey, record: Record) : StatefulSubscriptionActivity(key) {
    /**
     * Set on bind and cleared on unbind; every listener path checks it for null, so updates that
     * arrive with no fragment bound are dropped.
     */
    private var detailFragment: ImpactOptionDetailBottomSheetFragment? = null
    private var optionRecord: Record
    private var underlyingRecord: Record? = null
    fun boundDetailFragment(): ImpactOptionDetailBottomSheetFragment? {
        return detailFragment
    }

    init {
        optionRecord = record
    }

    /**
     * Built anew on each fieldSet() call of the option listener: quote, description and expiry
     * fields plus the shared Greek fields.
     */
    private fun createOptionFields(): FieldSet {
        return FieldSet(
                FieldIds.SYMBOL,
                FieldIds.CONTRACT_DESCRIPTION,
                FieldIds.LAST_PRICE,
                FieldIds.BID,
                FieldIds.MID_PRICE,
                FieldIds.ASK,
                FieldIds.EXPIRY,
                FieldIds.VOLUME,
                FieldIds.OPEN_INTEREST,
                FieldIds.CHANGE,
                FieldIds.CHANGE_PERCENT,
                FieldIds.HIGH,
                FieldIds.LOW,
                FieldIds.CLOSE_PRICE,
                FieldIds.IMPLIED_VOLATILITY
        ).addAll(ImpactOptionGreekView.GREEK_FIELDS)
    }

    private fun createLegsFields(): FieldSet {
        return FieldSet(
                FieldIds.LAST_PRICE,
                FieldIds.MID_PRICE,
                FieldIds.CHANGE,
                FieldIds.CHANGE_PERCENT,
                FieldIds.CLOSE_PRICE
        )
    }

    fun setOptionRecord(value: Record) {
        // The subscribed state is dropped before the swap and restored after it, so the record is
        // never replaced while still marked subscribed.
        if (isSubscribed()) {
            setSubscribed(false)
            optionRecord = value
            setSubscribed(true)
        } else {
            optionRecord = value
        }
    }

    fun setUnderlyingRecord(record: Record?) {
        if (isSubscribed()) {
            setSubscribed(false)
            underlyingRecord = record
            setSubscribed(true)
        } else {
            underlyingRecord = record
        }
    }

    override fun onFragmentUnbound(frag: ActivityFeatures) {
        super.onFragmentUnbound(frag)
        detailFragment = null
    }

    override fun subscribe() {
        optionRecord.let {
            // When addListener returns true, an update for the record is requested right away
            // through sendRecordUpdate.
            if (it.addListener(optionListener, true)) {
                Control.getInstance().sendRecordUpdate(it)
            }
        }
        optionRecord.legsList.let {
            if (it.isNotEmpty()) {
                optionRecord.legsList.forEach { record: Record ->
                    if (record.addListener(legsListener, true)) {
                        Control.getInstance().sendRecordUpdate(record)
                    }
                }
            }
        }
        // Null until an option response carrying an underlying code creates it, so on a first
        // subscribe this step may be skipped.
        underlyingRecord?.let {
            if (it.addListener(underlyingListener, true)) {
                Control.getInstance().sendRecordUpdate(it)
            }
        }
    }

    override fun onFragmentBound(frag: ActivityFeatures) {
        super.onFragmentBound(frag)
        detailFragment = frag as ImpactOptionDetailBottomSheetFragment
        // Fills the new sheet from whatever the option record already holds, instead of waiting
        // for a listener callback.
        detailFragment?.updateFromRecordUi(optionRecord)
    }

    override fun unsubscribe() {
        optionRecord.removeListener(optionListener, true)
        optionRecord.legsList.let {
            if (it.isNotEmpty()) {
                optionRecord.legsList.forEach { record: Record ->
                    record.removeListener(legsListener, true)
                }
            }
        }
        underlyingRecord?.removeListener(underlyingListener, true)
    }

    private val optionListener: RecordListener = object : RecordListener {
        override fun fieldSet(): FieldSet {
            return createOptionFields()
        }

        override fun onRecordChanged(record: Record) {
            // The fragment is checked here and again inside the handler, since it can be unbound
            // between scheduling and the UI-thread run.
            boundDetailFragment()?.let { _: ImpactOptionDetailBottomSheetFragment? -> runInUi { handleOptionResponse(record) } }
        }

        private fun handleOptionResponse(record: Record) {
            // Only the first response with a non-empty underlying code builds the underlying
            // record. setUnderlyingRecord then toggles the subscription if it is active, so the
            // listeners are set up again with that record in place.
            if (!record.underlyingCode().isNullOrEmpty() && underlyingRecord == null) {
                setUnderlyingRecord(Control.getInstance().buildRecordByCode(record.underlyingCode()))
            }
            boundDetailFragment()?.updateFromRecordUi(record)
        }
    }

    private val legsListener: RecordListener = object : RecordListener {
        override fun fieldSet(): FieldSet {
            return createLegsFields()
        }

        override fun onRecordChanged(record: Record) {
            boundDetailFragment()?.let { _: ImpactOptionDetailBottomSheetFragment? -> runInUi { handleLegsResponse(record) } }
        }

        private fun handleLegsResponse(record: Record) {
            // Each leg update tries again to attach the underlying listener, and asks for an
            // update when addListener returns true.
            underlyingRecord?.let {
                if (it.addListener(underlyingListener, true)) {
                    Control.getInstance().sendRecordUpdate(it)
                }
            }
            boundDetailFragment()?.updateLegsFromRecordUi(record)
        }
    }

    private val underlyingListener: RecordListener = object : RecordListener {
        // The underlying record is asked only for the leg bounds, the leg contract id and the
        // short description, which feed the sheet's underlying view.
        override fun fieldSet(): FieldSet {
            return FieldSet(
                    FieldIds.LEG_START,
                    FieldIds.LEG_END,
                    FieldIds.LEG_CON_ID,
                    FieldIds.SHORT_DESCRIPTION
            )
        }

        override fun onRecordChanged(record: Record) {
            boundDetailFragment()?.let { _: ImpactOptionDetailBottomSheetFragment? -> runInUi { updateDescriptionOnFragment(record) } }
        }

        private fun updateDescriptionOnFragment(record: Record) {
            boundDetailFragment()?.updateUiFromUnderlyingRecord(record)
        }
    }
}
