/*
 * Hosts the carbon offsets web app inside an account-selector container, building the child
 * web-app fragment from this fragment's own arguments.
 */
package cylerel.impact.carbonoffsets

import android.os.Bundle
import cylerel.impact.lens.ImpactContainerForWebAppWithAccountSelector
import cylerel.shared.util.WebHtmlUtil
import util.StringUtils

class CarbonOffsetsContainerFragment : ImpactContainerForWebAppWithAccountSelector<CarbonOffsetsWebAppFragment>() {

    companion object {
        /**
         * Reports availability only when the web-app URL data read from the given bundle has a
         * non-blank url.
         */
        fun isAvailable(intent: Bundle?): Boolean {
            val webAppUrlData = WebHtmlUtil.getWebAppUrlData(intent)
            return StringUtils.isNotBlank(webAppUrlData?.url())
        }
    }

    override fun createChildWebAppFragment(): CarbonOffsetsWebAppFragment {
        return CarbonOffsetsWebAppFragment.getInstance(arguments)
    }
}
