/*
 * Runs one row that shows the active contract: its ticker with the display exchange, the external
 * position holder text, the description and the company logo. The row stays hidden until bind is
 * first called. bind stores the record in currentRecord, fills the views, sends clicks to the
 * given QuoteSelectionListener, loads the logo, and asks the logo loader for logos once per
 * conidExch key. Callers must pair resumeLogos and pauseLogos with their own lifecycle, because
 * while logoListener is registered, each loader callback reloads the logo for currentRecord on the
 * UI thread.
 */
package cylerel.activity.selectcontract

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.contract.ConidExchange
import control.Record
import cylerel.activity.portfolio.BaseTradeLaunchpadFragment
import cylerel.app.R
import cylerel.impact.quotes.ImpactQuotesPredefinedFragment.QuoteSelectionListener
import cylerel.shared.logos.CompanyLogoLoader
import cylerel.shared.util.BaseUIUtil
import cylerel.shared.util.TwsUiUtils
import remotefileloader.FileLoader
import util.StringUtils
import utils.LogUtils
import utils.MarketDataFormatter
import java.util.HashMap

class ActiveQuoteWrapper(rowView: View) {
    val activeQuoteView: View
    val rowView: View

    val logoView: ImageView
    val symbolView: TextView
    val extPosView: TextView
    val descriptionView: TextView

    /**
     * Holds the last record passed to bind. logoListener does nothing while this is null, which
     * covers every callback that arrives before the first bind.
     */
    var currentRecord: Record? = null

    /**
     * Keyed by record.conidExch(). A true entry means logos were already requested for that key,
     * so binding the same contract again sends no new request. Entries are never removed.
     */
    val logoRequested = HashMap<String?, Boolean?>()

    /**
     * Ignores path and contentToken and reloads whatever record is current. The value is copied
     * into a local first, so the posted UI block uses the record seen when the callback fired,
     * even if bind runs in between.
     */
    val logoListener = FileLoader.CompanyLogoCallback { path, contentToken ->
            val currentRecord = currentRecord
            if (currentRecord == null) return@CompanyLogoCallback

            BaseUIUtil.runOnUiThread {
                reloadLogo(currentRecord)
            }
        }

    init {
        this.rowView = rowView
        this.activeQuoteView = rowView.findViewById(R.id.active_quote)
        this.logoView = rowView.findViewById(R.id.icon)
        this.symbolView = rowView.findViewById(R.id.SYMBOL)
        this.extPosView = rowView.findViewById(R.id.ext_pos_holder)
        this.descriptionView = rowView.findViewById(R.id.DESCRIPTION)

        // isShown reads this visibility, and QuoteListContainerFragment uses it to decide whether
        // to show its empty state.
        rowView.visibility = View.GONE
    }

    fun isShown(): Boolean {
        return rowView.visibility == View.VISIBLE
    }

    fun pauseLogos() {
        CompanyLogoLoader.getInstance().removeListener(logoListener)
    }

    fun resumeLogos() {
        CompanyLogoLoader.getInstance().addListener(logoListener)
    }

    fun bind(record: Record, fragment: QuoteSelectionListener) {
        currentRecord = record
        rowView.visibility = View.VISIBLE

        val tickerId = MarketDataFormatter.tickerSymbol(record)

        val exchangeForDisplay = BaseUIUtil
            .getExchangeForDisplay(
                rowView.context,
                record.listingExchange(),
                record.conidExchObj().exchange(),
                record.secType(),
                record.primaryExchange()
            )
        symbolView.text = TwsUiUtils.buildSizedTwoPartText(
            rowView.context,
            tickerId,
            exchangeForDisplay
        )

        BaseUIUtil.setExtPosHolderText(extPosView, record.extPosHolder())

        descriptionView.text = record.description()

        // Each bind replaces the listener, so a click always selects the most recently bound
        // record.
        activeQuoteView.setOnClickListener {
            fragment.onQuoteSelected(record)
        }

        val conidEx = record.conidExchObj()
        loadLogo(conidEx)

        val conid = record.conid()
        // An empty conid skips the logo request below. A key that is missing from logoRequested
        // counts as false.
        val conidIsParsable = StringUtils.isNotEmpty(conid)

        // Request the company logos once per contract.
        if (conidIsParsable && !LogUtils.boolOrDefault(logoRequested[record.conidExch()], false)) {
            CompanyLogoLoader.getInstance().requestLogos(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)

            logoRequested[record.conidExch()] = true
        }
    }

    /**
     * An empty conid shows the placeholder drawable right away. Otherwise the WHITE logo for that
     * conid is loaded, and the bitmap goes to applyLogo, which also falls back to the placeholder
     * when it is null.
     */
    fun loadLogo(conidEx: ConidExchange) {
        if (!StringUtils.isEmpty(conidEx.conid()))
            CompanyLogoLoader.getInstance().loadLogo(conidEx.conid(), CompanyLogoLoader.CompanyLogoType.WHITE, logoView.hashCode()) { logoBitmap: Bitmap? ->
                applyLogo(logoBitmap)
            }
        else
            logoView.setImageResource(R.drawable.logo_empty_company)
    }

    private fun reloadLogo(record: Record) {
        val conidEx = record.conidExchObj()
        (loadLogo(conidEx))
    }

    private fun applyLogo(logoBitmap: Bitmap?) {
        if (logoBitmap != null) {
            logoView.setImageBitmap(logoBitmap)
        } else {
            logoView.setImageResource(R.drawable.logo_empty_company)
        }
    }
}
