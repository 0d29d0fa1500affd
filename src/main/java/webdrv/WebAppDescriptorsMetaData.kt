package webdrv

import cylerel.shared.app.BaseTwsPlatform
import org.json.JSONObject
import utils.TaggedLogger
import java.io.File

/**
 * Keeps the last web columns descriptor in the app's files, so the next login can use it at once
 * (loadCached) and only asks for a newer one.
 */
class WebAppDescriptorsMetaData private constructor() {

    companion object {
        private const val FILE_NAME = "web_columns_descriptor.json"
        private val log = TaggedLogger("WebAppDescriptorsMetaData")

        private fun file(): File? = BaseTwsPlatform.application()?.filesDir?.let { File(it, FILE_NAME) }

        /** A descriptor is kept from an earlier login. */
        fun isLoaded(): Boolean = file()?.isFile == true

        /** Installs the kept descriptor; nothing happens when none is kept or it cannot be read. */
        fun loadCached() {
            val f = file() ?: return
            if (!f.isFile) return
            try {
                ColumnsDescriptor.install(JSONObject(f.readText()))
            } catch (e: Exception) {
                log.err("loadCached: cannot read $f", e)
            }
        }

        /** The version of the kept descriptor, or null. */
        fun cachedVersion(): String? {
            val f = file() ?: return null
            if (!f.isFile) return null
            return try {
                JSONObject(f.readText()).optString("version", null)
            } catch (e: Exception) {
                null
            }
        }

        fun store(descriptor: JSONObject) {
            val f = file() ?: return
            try {
                f.writeText(descriptor.toString())
            } catch (e: Exception) {
                log.err("store: cannot write $f", e)
            }
        }
    }
}
