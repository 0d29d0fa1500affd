/*
 * A contract details section that shows or hides a chart disclaimer on every record update, based
 * on whether the chart config mapper says the record needs one.
 */
package cylerel.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import control.Record
import cylerel.app.R
import cylerel.shared.activity.base.BaseSubscription
import cylerel.shared.chart.ChartConfigMapper

class ContractDetails3ChartDisclamerFragment : BaseContractDetailsFragment<BaseSubscription>() {
    var chartDisclaimer: TextView? = null

    override fun loggerName(): String {
        return "ContractDetails3ChartDisclamerFragment"
    }

    override fun getLayoutResId(): Int {
        // Keeps the base layout, which needs a chartDisclaimer view for the disclaimer to ever
        // appear.
        return super.getLayoutResId()
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        chartDisclaimer = view.findViewById(R.id.chartDisclaimer)
    }

    override fun onDestroyViewGuarded() {
        // The reference is cleared before the base teardown, so later record updates skip the
        // destroyed view through the null-safe run.
        chartDisclaimer = null
        super.onDestroyViewGuarded()
    }

    override fun updateUiFromRecord(rec: Record) {
        super.updateUiFromRecord(rec)

        chartDisclaimer?.run {
            // GONE rather than INVISIBLE, so a hidden disclaimer takes no space in the section.
            visibility = if(ChartConfigMapper.needsChartDisclaimer(rec)) View.VISIBLE else View.GONE
        }
    }
}
