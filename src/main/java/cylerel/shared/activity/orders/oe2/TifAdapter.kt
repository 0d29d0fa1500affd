/*
 * Shows time-in-force choices as list rows, giving each row its TifType, a date text made once per
 * adapter and the order rules, from which bind fills the description.
 */
package cylerel.shared.activity.orders.oe2

import android.view.ViewGroup
import cylerel.shared.activity.login.LanguageManager
import orders.OrderRulesResponse
import strings.ResourceStrings
import java.text.SimpleDateFormat
import java.util.Date

class TifAdapter(private val m_orderRules: OrderRulesResponse) : BaseOrderAdapter<TifAdapter.TifViewHolder>() {

    /**
     * Formatted once, when the adapter is built, as the abbreviated month and day in the current
     * locale, then reused by every Day row.
     */
    private val m_formattedDate =
        SimpleDateFormat("MMM d", LanguageManager.getCurrentLocale())
            .format(Date())

    override fun onBindViewHolder(holder: TifViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val tifType = getItem(position) as TifType
        holder.bind(tifType, m_formattedDate, m_orderRules)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TifViewHolder {
        return TifViewHolder(parent, this)
    }

    class TifViewHolder(
        parent: ViewGroup,
        adapter: TifAdapter
    ) : BaseOrderAdapter.BaseViewHolder(parent, adapter) {

        fun bind(tifType: TifType, formattedDate: String, orderRules: OrderRulesResponse) {
            bindCommon(tifType)
            when (tifType) {
                // Matches against the shared DAY and GTD instances, so only those two rows get a
                // description here; a TifType built for an unknown code matches neither.
                TifType.getDay() -> descriptionView.text = ResourceStrings.getString(tifType.descriptionResource, formattedDate)
                TifType.getGtd() -> {
                    val presets = orderRules.presets
                    // With no presets, the description is formatted with an empty string.
                    descriptionView.text = ResourceStrings.getString(tifType.descriptionResource, if (presets != null) presets.pax else "")
                }
            }
            updateVisibility()
        }
    }
}
