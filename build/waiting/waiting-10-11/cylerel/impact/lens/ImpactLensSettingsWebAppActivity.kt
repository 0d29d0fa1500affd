package cylerel.impact.lens

import android.content.Context
import android.content.Intent
import cylerel.activity.webdrv.restapiwebapp.lens.settings.LensSettingsWebAppActivity
import cylerel.shared.web.Lens
import cylerel.shared.web.WebAppUrlData

/**
 * The lens settings screen of the impact app: the lens settings web app, started for a lens with
 * its settings page, title and code name in the url data (as LensSettingsWebAppActivity).
 */
class ImpactLensSettingsWebAppActivity : LensSettingsWebAppActivity() {

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, lens: Lens): Intent {
            val data = WebAppUrlData()
                .relativeUrl(lens.settingsRelativeURL())
                .title(lens.settingsTitle())
                .codeName(lens.codeName())
            return Intent(context, ImpactLensSettingsWebAppActivity::class.java)
                .putExtra("cylerel.activity.webapp.url.data", data)
        }
    }
}
