/*
 * Reads a spread contract's conid, exchange and symbol out of a Bundle into a holder with
 * read-only fields. A missing conid or exchange becomes an empty string, while the symbol stays
 * nullable.
 */
package cylerel.activity.futurespread

import android.os.Bundle
import app.contract.ConidExchange
import exchange.ExchangeParser
import util.StringUtils

class SpreadContractArgs (
    val conid: String,
    val exchange: String,
    val symbol: String?
) {
    companion object Factory {
        fun fromBundle(arguments: Bundle): SpreadContractArgs {
            return SpreadContractArgs(
                parseConid(arguments),
                parseExchange(arguments),
                arguments.getString("cylerel.activity.symbol"))
        }
        private fun parseConid(bundle: Bundle): String {
            val conidExchangeArg = bundle.getString("cylerel.activity.conidExchange")
            return if (StringUtils.isNotEmpty(conidExchangeArg)) {
                // The conid is taken from the parsed conid-exchange argument and turned back into
                // a string.
                ConidExchange(conidExchangeArg!!).conid().toString()
            } else {
                ""
            }
        }
        private fun parseExchange(bundle: Bundle): String {
            val exchanges = ExchangeParser.getExchangesFromBundle(bundle)
            // Only the first parsed exchange is kept; the rest are ignored.
            return if (exchanges.isNotEmpty()) exchanges[0]!! else ""
        }
    }
}
