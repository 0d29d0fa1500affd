package records

import cylerel.shared.persistent.AppSettings

/** Named records kept in the user's settings (putRecord/getRecord) once the user storage is attached. */
class RecordStore {
    companion object {
        @Volatile
        private var settings: AppSettings? = null

        fun attach(settings: AppSettings) {
            this.settings = settings
        }

        fun get(key: String): StoredRecord? = settings?.getRecord(key)

        fun put(key: String, record: StoredRecord) {
            settings?.putRecord(key, record)
        }
    }
}
