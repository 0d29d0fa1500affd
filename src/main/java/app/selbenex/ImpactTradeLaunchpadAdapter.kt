/*
 * A list adapter for the launchpad's recent items. Each holder shows a market data indicator, a
 * symbol with an optional subtitle, and a company logo. The logo loads asynchronously and falls
 * back to a placeholder.
 */
package app.selbenex

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import control.Record
import cylerel.activity.portfolio.BaseTradeLaunchpadFragment
import cylerel.activity.portfolio.PortfolioRecordAdapter
import cylerel.activity.portfolio.RecurringInvestmentPortfolioBase
import cylerel.app.R
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.TwsUiUtils
import cylerel.shared.util.ViewUtils
import util.StringUtils
import utils.LayoutUtils

class ImpactTradeLaunchpadAdapter(sub: RecurringInvestmentPortfolioBase, context: Context) : PortfolioRecordAdapter(sub, context) {

    /**
     * Every view type inflates the same recent-item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LaunchpadViewHolder =
        LaunchpadViewHolder(LayoutUtils.inflate(parent, R.layout.impact_trade_launchpad_recent_item), this)

    class LaunchpadViewHolder(itemView: View, adapter: ImpactTradeLaunchpadAdapter) : PortfolioRecordAdapter.ObreDexHolder(itemView, adapter) {
        init {
            ViewUtils.setupItemView(itemView)
        }

        val companyLogo: ImageView = itemView.findViewById(R.id.company_logo)
        val marketDataIndicator: ImageView = itemView.findViewById(R.id.mkt_data_indicator)

        private fun bindLogo(record: Record) {
            // An empty logo key shows the placeholder at once, without a loader request.
            if (StringUtils.isNotEmpty(record.logoKey())) {
                // The loader reports back through onLogoLoaded, which handles a null bitmap too.
                CompanyLogoLoader.getInstance().loadLogo(
                    record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE, companyLogo.hashCode()
                ) { logo -> onLogoLoaded(logo) }
            } else {
                companyLogo.setImageResource(R.drawable.logo_empty_company)
            }
        }

        fun onLogoLoaded(bitmap: Bitmap?) {
            // A null bitmap means no logo was obtained, so the placeholder keeps the slot from
            // showing a stale image.
            when (bitmap) {
                null -> companyLogo.setImageResource(R.drawable.logo_empty_company)
                else -> companyLogo.setImageBitmap(bitmap)
            }
        }

        override fun bindRecord(record: Record) {
            // The quote level derived from the record's market data availability is mapped to an
            // icon resource id, where 0 means no icon.
            val indicatorId = BaseUIUtil.marketDataIndicatorIcon(
                BaseUIUtil.getQuoteLevel(record, record.marketDataAvailability(), false)
            )
            if (indicatorId == 0) {
                marketDataIndicator.visibility = View.GONE
            } else {
                // Visibility is set back explicitly because a reused holder may have been hidden
                // for an earlier record.
                marketDataIndicator.visibility = View.VISIBLE
                marketDataIndicator.setImageResource(indicatorId)
                marketDataIndicator.contentDescription = BaseUIUtil.marketDataIndicatorDescription(
                    indicatorId, false
                )
            }
        }

        override fun bindPosition(record: Record) {
            super.bindPosition(record)
            // A record without contract details shows an empty symbol.
            val symbol = record.contractDetails()?.symbol() ?: ""
            // Eligible records show the symbol with a sized subtitle, while others show the bare
            // symbol, overwriting what the base bind wrote.
            if (TwsUiUtils.isEligibleForRecord(record)) {
                symbolView.text = TwsUiUtils.buildSizedTwoPartText(
                    symbolView.context, symbol, BaseUIUtil.recordSubtitle(symbolView.context, record)
                )
            } else {
                symbolView.text = symbol
            }
            // The logo is bound with the position data, not in bindRecord.
            bindLogo(record)
        }
    }
}
