package cylerel.impact.lens;

import android.content.Context;
import android.content.Intent;

import cylerel.activity.webdrv.restapiwebapp.lens.settings.LensSettingsWebAppActivity;
import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

/**
 * The lens settings screen of the impact app: the lens settings web app, started for a lens with
 * its settings page, title and code name in the url data (as LensSettingsWebAppActivity).
 */
public class ImpactLensSettingsWebAppActivity extends LensSettingsWebAppActivity {

    public static Intent getStartIntent(Context context, Lens lens) {
        WebAppUrlData data = new WebAppUrlData()
                .relativeUrl(lens.settingsRelativeURL())
                .title(lens.settingsTitle())
                .codeName(lens.codeName());
        return new Intent(context, ImpactLensSettingsWebAppActivity.class)
                .putExtra("cylerel.activity.webapp.url.data", data);
    }
}
