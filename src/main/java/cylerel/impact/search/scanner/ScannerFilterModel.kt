package cylerel.impact.search.scanner

import org.json.JSONObject
import java.io.Serializable

/**
 * The filters of a stock/ETF screener (ScannerType). The user's saved filters of a type are kept in
 * the settings (AppSettings.setScannerFilter / resolveKey under the type's name) as JSON objects
 * separated by U+FFFC; ScannerInstrumentsActivity reads them back into ScannerFilter objects.
 */
class ScannerFilterModel {

    /**
     * One filter of a scan: a JSON object of scanner filter parameters (name -> value). It travels in
     * the start intent's arguments, so it is kept as its JSON text.
     */
    class ScannerFilter(json: JSONObject) : Serializable {
        private val m_json: String = json.toString()

        /** The filter's parameters (a new object each time). */
        fun json(): JSONObject = JSONObject(m_json)

        override fun toString(): String = m_json
    }
}
