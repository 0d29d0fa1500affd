/*
 * Defines time-in-force options and converts them to and from the server's OrderSpec. Four shared
 * instances cover DAY, GTC, IOC and GTD, and each pairs a TimeInForce code with a numeric code and
 * with title, description and icon resources. toApiTif packs an option into an OrderSpec.
 * fromApiTif maps a spec back to the shared instance, or builds a new option for an unlisted code.
 */
package cylerel.shared.activity.orders.oe2

import android.content.Context
import orders.OrderSpec
import orders.TimeInForce
import resources.ColorIds2
import res.StringIds
import strings.ResourceStrings

class TifType(
    val tif: String,
    val code: Int,
    override val title: String,
    override val descriptionResource: Int,
    override val iconResource: Int
) : OrderOption {

    override fun getIconResource(context: Context?): Int {
        return super.getIconResource(context)
    }

    companion object {
        /**
         * Titles are resolved through ResourceStrings once, when the companion object is first
         * initialized.
         */
        private val DAY = TifType(
            TimeInForce.DAY.getCode(),
            0,
            ResourceStrings.getString(StringIds.dayTitle),
            StringIds.dayDescription,
            ColorIds2.dayIcon
        )

        private val GTC = TifType(
            TimeInForce.GTC.getCode(),
            1,
            ResourceStrings.getString(StringIds.gtcTitle),
            StringIds.gtcDescription,
            ColorIds2.gtcIcon
        )

        private val IOC = TifType(
            TimeInForce.IOC.getCode(),
            3,
            ResourceStrings.getString(StringIds.iocTitle),
            StringIds.iocDescription,
            ColorIds2.iocIcon
        )

        /**
         * GTD is sent with the PAX code and the numeric code 2.
         */
        private val GTD = TifType(
            TimeInForce.PAX.getCode(),
            2,
            ResourceStrings.getString(StringIds.gtdTitle),
            StringIds.gtdDescription,
            ColorIds2.gtdIcon
        )

        fun getDay(): TifType = DAY

        fun getGtc(): TifType = GTC

        fun getIoc(): TifType = IOC

        fun getGtd(): TifType = GTD

        /**
         * Pairs the option's tif string with its numeric code; for example, GTD gives PAX's code
         * with 2.
         */
        fun toApiTif(tifType: TifType): OrderSpec = OrderSpec(tifType.tif, tifType.code)

        fun fromApiTif(spec: OrderSpec?): TifType? {
            if (spec == null) return null
            return when (spec.exchangeKey) {
                TimeInForce.DAY -> getDay()
                TimeInForce.GTC -> getGtc()
                TimeInForce.PAX -> getGtd()
                TimeInForce.IOC -> getIoc()
                else -> {
                    // Unknown time in force: build one from the server data with the day look
                    val timeInForce = spec.exchangeKey
                    // spec.priority becomes the numeric code, and the TimeInForce description
                    // becomes the title.
                    TifType(timeInForce.getCode(), spec.priority, timeInForce.getDescription(), StringIds.dayDescription, ColorIds2.dayIcon)
                }
            }
        }

        fun fromApiTifs(list: List<OrderSpec>?): List<TifType> {
            // Null or empty input gives an empty list; the non-null assertion holds because
            // fromApiTif returns null only for a null spec.
            return if (!list.isNullOrEmpty()) list.map { fromApiTif(it)!! } else emptyList()
        }
    }
}
