/*
 * Links one market-data record to whichever ContractDetails4Tab is attached at the moment.
 * attachFragment pushes the record straight away. After that, the listener sends each later record
 * update to the UI thread. register and unregister add or remove that listener on the record. Both
 * can send a record update so the new listener set takes effect.
 */
package cylerel.activity.contractdetails4

import control.Control
import control.FieldIdSnapshot
import control.ReadOnlyManager
import control.Record
import fields.FieldSet
import portfolio.PortfolioColumnSet as PortfolioData

open class RecordFragmentBinder(
    val record: Record,
    val flagProvider: FlagProvider
) {
    /**
     * Supplies the market-data flags and portfolio when asked. The secondary constructor wraps
     * fixed values in one.
     */
    interface FlagProvider {
        fun getMktFlags(): FieldSet
        fun getPortfolio(): PortfolioData
    }

    var fragment: ContractDetails4Tab? = null
        private set
    val listener: ReadOnlyManager = object : ReadOnlyManager {
        override fun getPortfolio(): PortfolioData {
            // The provider's portfolio is returned only while the control reports a read-only PIN
            // state; otherwise NONE is used.
            return if (Control.getInstance().pinRequired().isReadOnly) flagProvider.getPortfolio() else PortfolioData.NONE
        }

        override fun onRecordUpdated(record: Record, fieldIdSnapshot: FieldIdSnapshot?) {
            // With no attached fragment, or no activity available, the update is dropped.
            var capturedActivity = fragment?.getActivityIfSafe() ?: return
            capturedActivity.runOnUiThread {
                // The fragment is read again on the UI thread, because detachFragment may have
                // cleared it after the update was posted.
                fragment?.let {
                    updateFragment(it, record, fieldIdSnapshot)
                }
            }
        }

        override fun getMktFlags(): FieldSet {
            return flagProvider.getMktFlags()
        }
    }

    @JvmOverloads
    constructor(record: Record, mktFlags: FieldSet, portfolio: PortfolioData? = null) : this(
        record,
        object : FlagProvider {
            override fun getMktFlags(): FieldSet = mktFlags
            // A null portfolio falls back to NONE, so getPortfolio never returns null.
            override fun getPortfolio(): PortfolioData = portfolio ?: PortfolioData.NONE
        }
    )

    fun attachFragment(fragment: ContractDetails4Tab) {
        this.fragment = fragment
        // The current record is pushed with a null snapshot, so a newly attached tab fills in
        // without waiting for the next change.
        updateFragment(fragment, this.record, null)
    }

    fun detachFragment() {
        this.fragment = null
    }

    /**
     * Subclasses override this to filter or gate updates. Both attach and listener callbacks go
     * through it.
     */
    open fun updateFragment(fragment: ContractDetails4Tab, record: Record, snapshot: FieldIdSnapshot?) {
        fragment.updateFromRecordUi(record, snapshot)
    }

    open fun register() {
        // A record update is sent only when addListener returns true; removeListener in unregister
        // follows the same rule.
        if (record.addListener(listener, true)) {
            Control.getInstance().sendRecordUpdate(record)
        }
    }

    open fun unregister() {
        if (record.removeListener(listener, true)) {
            Control.getInstance().sendRecordUpdate(record)
        }
    }
}
