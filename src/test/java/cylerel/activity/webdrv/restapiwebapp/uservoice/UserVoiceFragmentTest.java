/*
 * Checks that a UserVoiceFragment given WebAppUrlData in its arguments loads that data's url,
 * joined with its relative url, into its web view. PersistentConfig and ClientIdentity are set up
 * on the activity's application before the fragment is attached. The fragment is then committed
 * synchronously, and the main looper is drained before the shadow web view is read.
 */
package cylerel.activity.webdrv.restapiwebapp.uservoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.web.WebAppUrlData;

import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** A rest web app screen loads the page of its url data into its web view. */
@RunWith(RobolectricTestRunner.class)
public class UserVoiceFragmentTest {

    @Test
    public void loadsItsPageIntoTheWebView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Set before the fragment is added, because commitNow below creates the fragment at once.
        PersistentConfig.initialize(activity.getApplication());
        ClientIdentity.setInstance(new AndroidClientIdentity(activity.getApplication()));
        Bundle args = new Bundle();
        args.putParcelable("cylerel.activity.webapp.url.data",
                new WebAppUrlData().url("https://web.example/uservoice").relativeUrl("forum").noSso(true));
        UserVoiceFragment fragment = new UserVoiceFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs the tasks posted on the main thread while the fragment was created, so a load
        // posted there has happened by the time the url is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = fragment.webView();
        // getLastLoadedUrl reports only the latest loadUrl call, so this checks the final page.
        assertEquals("https://web.example/uservoice/forum", shadowOf(webView).getLastLoadedUrl());
    }
}
