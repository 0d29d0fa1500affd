/*
 * Hosts ImpactOptionChainFragment and builds the intents that open it. Each factory puts the
 * extras the fragment reads from its arguments: the underlying and symbol, and for a rollover the
 * held option, leg count and mode; OPEN_SETTINGS asks the fragment to open the exchange dialog
 * once.
 */
package cylerel.impact.options

import android.content.Context
import android.content.Intent
import cylerel.activity.base.BaseSingleFragmentActivity

/** The screen of ImpactOptionChainFragment; the intent's extras become the fragment's arguments. */
class ImpactOptionChainActivity : BaseSingleFragmentActivity<ImpactOptionChainFragment>() {

    /**
     * The extras become the arguments as they are, so the keys below are exactly what the fragment
     * reads.
     */
    override fun createFragment(): ImpactOptionChainFragment =
        ImpactOptionChainFragment().apply { arguments = intent.extras }

    companion object {
        /**
         * Same key string as DividendsActivity.EXTRA_CONID_EXCHANGE.
         */
        const val CONIDEX = "cylerel.activity.conidExchange"
        const val SYMBOL = "cylerel.activity.symbol"
        const val PRIMARY_CONIDEX = "cylerel.impact.options.primary_conidex"
        const val SECONDARY_CONIDEX = "cylerel.impact.options.secondary_conidex"
        /**
         * The fragment reads a missing count as null, so only intents that put it carry one.
         */
        const val COMBO_LEG_COUNT = "cylerel.impact.options.combo_leg_count"
        /**
         * Stored as the enum's name; the fragment turns it back with Mode.valueOf.
         */
        const val MODE = "cylerel.impact.options.mode"
        const val OPEN_SETTINGS = "cylerel.impact.options.open_settings"

        @JvmStatic
        fun createIntent(context: Context, conidEx: String?, symbol: String?): Intent =
            Intent(context, ImpactOptionChainActivity::class.java)
                .putExtra(CONIDEX, conidEx)
                .putExtra(SYMBOL, symbol)

        @JvmStatic
        fun getStartActivityIntentWithOpenSettings(context: Context, conidEx: String?, symbol: String?, openSettings: Boolean): Intent =
            createIntent(context, conidEx, symbol).putExtra(OPEN_SETTINGS, openSettings)

        /** Rolling a position over: the chain opens on the held option, with its size and the closing side. */
        @JvmStatic
        fun createRolloverIntent(context: Context, conidEx: String?, symbol: String?, heldConidEx: String?, count: Int,
                                 mode: ImpactOptionChainSubscription.Mode): Intent =
            createIntent(context, conidEx, symbol)
                .putExtra(PRIMARY_CONIDEX, heldConidEx)
                .putExtra(COMBO_LEG_COUNT, count)
                .putExtra(MODE, mode.name)
    }
}
