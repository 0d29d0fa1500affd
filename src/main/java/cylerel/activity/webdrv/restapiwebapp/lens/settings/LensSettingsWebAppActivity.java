/*
 * Launches the lens settings screen for a given Lens by packing its settings URL, title and code
 * name into the intent. createFragment then passes the intent's extras to the fragment as
 * arguments.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.settings;

import android.content.Context;
import android.content.Intent;

import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

public class LensSettingsWebAppActivity extends BaseLensSettingsWebAppActivity<LensSettingsWebAppFragment> {

    @Override
    public LensSettingsWebAppFragment createFragment() {
        return LensSettingsWebAppFragment.getInstance(getIntent().getExtras());
    }

    public static Intent getStartIntent(Context context, Lens lens) {
        Intent intent = new Intent(context, LensSettingsWebAppActivity.class);
        // lens must not be null, because its settings URL, title and code name are read directly.
        WebAppUrlData data = new WebAppUrlData()
                .relativeUrl(lens.settingsRelativeURL())
                .title(lens.settingsTitle())
                .codeName(lens.codeName());
        // The url data is stored under this extra key. createFragment forwards all extras,
        // including this one, as fragment arguments.
        intent.putExtra("cylerel.activity.webapp.url.data", data);
        return intent;
    }
}
