/*
 * Each launch() builds and starts a fresh updater. Its update() asks the key API to refresh the
 * current user's allowed features only when isAllowed() holds, and it logs callback errors with
 * the flag set.
 */
package cylerel.ibkey

import IBKeyApi.KeyCallbackError
import api.ApiHolder
import threads.BaseFeatureUpdater
import utils.LogUtils

class IbKeyAllowedFeatureUpdater private constructor() : BaseFeatureUpdater("IbKeyAllowedFeatureUpdater") {

    override fun update() {
        if (isAllowed()) {
            ApiHolder.api().updateAllowedFeatures(ApiHolder.currentUser(), ::reportError)
        }
    }

    companion object {
        private fun reportError(e: KeyCallbackError) {
            LogUtils.logWithFlag(e.toString(), true)
        }

        @JvmStatic
        fun launch() {
            IbKeyAllowedFeatureUpdater().start()
        }
    }
}
