package cylerel.activity.changelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.FromStart;
import app.login.FromStartServerTest;

/**
 * From the start: demo logs in, the changelog screen of the manifest is started as Android starts it, and it shows
 * its groups with their entries and each entry's description (ChangelogData: General -> Nav menu removed; Homepage ->
 * Customizable shortcuts new; neither has a link action).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangelogFromStartTest extends FromStartServerTest {
    @Test
    public void changelogShowsItsEntries() throws Exception {
        Activity main = FromStart.mainScreen();
        main.startActivity(new Intent(main, ChangelogActivity.class));
        ChangelogActivity screen = FromStart.open(main, ChangelogActivity.class);
        List<String>[] shown = new List[1];
        try {
            FromStart.waitFor("the changelog's entries shown", () -> {
                shown[0] = FromStart.shownTexts(screen);
                return shown[0].containsAll(List.of("What is new in v2", "General", "Nav menu", "Removed", "Homepage",
                        "Customizable shortcuts", "New", "Remove nav menu desc", "Customizable shortcuts desc"));
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " shown: " + shown[0]);
        }
        // a group's header comes before its entries
        assertTrue(shown[0].toString(), shown[0].indexOf("General") < shown[0].indexOf("Nav menu"));
        assertTrue(shown[0].toString(), shown[0].indexOf("Homepage") < shown[0].indexOf("Customizable shortcuts"));
        // an entry's description comes under its title
        assertTrue(shown[0].toString(), shown[0].indexOf("Nav menu") < shown[0].indexOf("Remove nav menu desc"));
        // one toolbar, the screen's own: the screen asks for no title bar above it
        assertEquals(1, screen.getTwsToolbars().stream().filter(View::isShown).count());
    }

    /**
     * trader, whom the server offers the legacy menu and whose feature config links the banner's learn more
     * (stubs/server/data.txt), after an upgrade (FromStart.earlierInstall): the drawer's banner reads
     * Learn more, which opens the changelog.
     */
    @Test
    public void menuBannersLearnMoreOpensTheChangelog() throws Exception {
        FromStart.earlierInstall();
        Activity main = FromStart.mainScreen("trader", "secret42");
        android.widget.TextView learnMore = (android.widget.TextView) FromStart.navMenuView(main, cylerel.app.R.id.btnAck);
        assertEquals("Learn more", learnMore.getText().toString());
        FromStart.tap(learnMore);
        FromStart.open(main, ChangelogActivity.class);
    }
}
