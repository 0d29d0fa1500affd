/*
 * Checks the url that the lens settings fragment loads for a given lens. For each lens it sets up
 * a fresh activity, adds the fragment with the extras the settings screen would get, and reads the
 * WebView's last loaded url. It then tears the activity down. One registry entry for the impact
 * lens serves as the base url.
 */
package cylerel.activity.webdrv.restapiwebapp.lens.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.Lens;
import cylerel.shared.web.WebAppUrlData;

import strings.ResourceStrings;

import utils.AndroidClientIdentity;
import utils.ClientIdentity;

import webdrv.RestWebAppType;
import webdrv.WebAppRegistry;

/** Each lens's settings screen loads the lens web app at that lens's settings page. */
@RunWith(RobolectricTestRunner.class)
public class LensSettingsWebAppFragmentTest {

    /**
     * Each call builds its own activity, so two calls in one test share no fragment or WebView.
     */
    private String loadedUrl(Lens lens) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        // These are set before the fragment is added.
        PersistentConfig.initialize(activity.getApplication());
        ResourceStrings.init(activity);
        ClientIdentity.setInstance(new AndroidClientIdentity(activity.getApplication()));
        // the extras LensSettingsWebAppActivity.getStartIntent(context, lens) starts the screen with
        Bundle extras = new Bundle();
        extras.putParcelable("cylerel.activity.webapp.url.data", new WebAppUrlData()
                .relativeUrl(lens.settingsRelativeURL()).title(lens.settingsTitle()).codeName(lens.codeName()));
        LensSettingsWebAppFragment fragment = LensSettingsWebAppFragment.getInstance(extras);
        // commitNow adds the fragment right away. The idle then runs the queued main-thread work
        // before the WebView's last loaded url is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(fragment.webView()).getLastLoadedUrl();
        // The url is read first, then the activity is finished and taken through pause, stop and
        // destroy. The final idle drains what teardown posted before the next call.
        activity.finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @After
    public void clearRegistry() {
        WebAppRegistry.clear();
    }

    @Test
    public void finAndImpactLensesOpenTheirOwnSettingsPage() {
        // Only the IMPACT_LENS entry is registered, yet both lenses are expected to load from its
        // base url.
        WebAppRegistry.put(RestWebAppType.IMPACT_LENS, new WebAppUrlData().url("https://web.example/lens").noSso(true));

        assertEquals("https://web.example/lens/settings/impact", loadedUrl(Lens.IMPACT));
        assertEquals("https://web.example/lens/settings/fin", loadedUrl(Lens.FIN));
    }
}
