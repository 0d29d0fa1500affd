/*
 * Lists the direct debit notification kinds, each with the string id used in fragment arguments
 * and the string resources for its action button and two labels.
 */
package cylerel.ibkey

import androidx.annotation.StringRes
import res.StringIds

enum class DirectDebitNotificationType(val id: String) {
    AUTHORIZE_DIRECT_DEBITS("auth_dd") {
        override fun actionButtonText() = StringIds.authorizeDirectDebitsButton
        override fun label1Text() = StringIds.directDebitAuthorizationLabel1
        override fun label2Text() = StringIds.directDebitAuthorizationLabel2
    },
    /**
     * Shares both label strings with AUTHORIZE_DIRECT_DEBITS; only its button text differs.
     */
    RECOVER_IB_KEY("recover_dd") {
        override fun actionButtonText() = StringIds.recoverIbKeyButton
        override fun label1Text() = StringIds.directDebitAuthorizationLabel1
        override fun label2Text() = StringIds.directDebitAuthorizationLabel2
    },
    REVIEW_DIRECT_DEBITS("review_dd") {
        override fun actionButtonText() = StringIds.reviewDirectDebitsButton
        override fun label1Text() = StringIds.reviewDirectDebitsLabel1
        override fun label2Text() = StringIds.reviewDirectDebitsLabel2
    };

    @StringRes
    abstract fun actionButtonText(): Int

    @StringRes
    abstract fun label1Text(): Int

    @StringRes
    abstract fun label2Text(): Int

    companion object {
        @JvmStatic
        fun findById(id: String?): DirectDebitNotificationType? {
            return values().find {
                it.id == id
            }
        }
    }
}
