/*
 * Extends the portfolio record adapter with its own row layout and a cap on the row count it
 * reports to the list. Each row binds in two steps through its holder: bindPosition fills the base
 * fields and then the symbol, and bindRecord sets the logo.
 */
package cylerel.activity.tradelaunchpad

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
import util.StringUtils

/**
 * The trade launchpad's recent contracts: symbol, change and company logo of each record of the
 * subscription's list, at most maxItemCount of them when a cap is set (null: all).
 */
class RecentTradesAdapter(sub: RecurringInvestmentPortfolioBase, context: Context) : PortfolioRecordAdapter(sub, context) {

    private var maxItemCount: Int? = null

    fun setMaxItemCount(count: Int?) {
        maxItemCount = count
    }

    override fun getItemCount(): Int {
        val count = super.getItemCount()
        // With a cap of 5 and 8 records the list shows 5 rows; with 3 records it shows 3; a null
        // cap passes the base count through.
        return maxItemCount?.let { minOf(it, count) } ?: count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder =
        RecentViewHolder(inflater.inflate(R.layout.tws_trade_launchpad_recent_item, parent, false), this)

    class RecentViewHolder(itemView: View, adapter: RecentTradesAdapter) : PortfolioRecordAdapter.ObreDexHolder(itemView, adapter) {
        // Nullable, so a layout without the company_logo view binds no logo, and bindRecord
        // returns at once.
        private val companyLogo: ImageView? = itemView.findViewById(R.id.company_logo)

        override fun bindPosition(record: Record) {
            super.bindPosition(record)
            // Overrides what the base put in the symbol view; a record without a symbol gets empty
            // text, so a recycled view never keeps an old symbol.
            symbolView.text = record.symbol() ?: ""
        }

        override fun bindRecord(record: Record) {
            val logo = companyLogo ?: return
            // A record without a company name has no logo: the placeholder shows.
            if (StringUtils.isNotEmpty(record.companyName())) {
                // Passes the logo view's hashCode along with the record and logo type; the
                // callback shows the loaded bitmap, or the placeholder when the bitmap is null.
                CompanyLogoLoader.getInstance().loadLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE, logo.hashCode()) { bitmap: Bitmap? ->
                    if (bitmap != null) logo.setImageBitmap(bitmap) else logo.setImageResource(R.drawable.logo_empty_company)
                }
            } else {
                logo.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
