package cylerel.activity.image;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;
import cylerel.activity.navmenu.NavMenuBlankActivity;

/**
 * From the start: the About screen (started as the manifest allows; no screen of the app opens it) makes its
 * subscription as it is created and shows the app's version.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutFromStartTest extends FromStartServerTest {
    @Test
    public void aboutShowsTheVersion() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        main.startActivity(new Intent(main, AboutActivity.class));
        AboutActivity about = FromStart.open(main, AboutActivity.class);
        assertTrue(String.valueOf(FromStart.shownTexts(about)), FromStart.shownTexts(about).contains("8.4.795"));
        assertTrue(about.getSubscription() instanceof AboutSubscription);
    }
}
