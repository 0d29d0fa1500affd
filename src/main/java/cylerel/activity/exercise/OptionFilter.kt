package cylerel.activity.exercise

/** Which options the exercise screen lists; the chosen id is kept in the user's settings. */
enum class OptionFilter(val id: String) {
    ALL("all"),
    IN_THE_MONEY("itm"),
    EXPIRING("expiring");

    companion object {
        @JvmStatic
        fun getDefault(): OptionFilter = ALL

        /** The filter with the id, the default for an unknown one. */
        @JvmStatic
        fun byId(id: String?): OptionFilter = values().firstOrNull { it.id == id } ?: getDefault()
    }
}
