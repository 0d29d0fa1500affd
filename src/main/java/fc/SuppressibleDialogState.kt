package fc

/** What a suppressible dialog shows, and the user's answer once given (result). */
data class SuppressibleDialogState(
    val title: String?,
    val description: String?,
    val okText: String?,
    val cancelText: String?,
    val neverShowAgain: Boolean = false,
    val result: Result? = null
) {
    /** The answer: RESULT_CODE_OK (1) or RESULT_CODE_CANCEL (0) of SuppressibleDialogFragment. */
    data class Result(val resultCode: Int)
}
