package cylerel.activity.exercise

/** Which options the exercise screen lists; the chosen id is kept in the user's settings. */
enum class OptionFilter(val id: String) {
    ALL("all"),
    IN_THE_MONEY("itm"),
    EXPIRING("expiring");

    companion object {
        @JvmStatic
        fun getDefault(): OptionFilter = ALL
    }
}
