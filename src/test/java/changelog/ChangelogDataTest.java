/*
 * Builds the changelog from ChangelogData with AppServices replaced by dynamic proxies, then
 * compares the titles of new settings rows with and without the isRestricted flag. Also checks how
 * SettingsChangelogAdapter lays groups and items out as positions. ControlFlags are shared across
 * tests, so @After resets them.
 */
package changelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.broker.AppServiceLocator;
import app.broker.AppServices;
import app.broker.PlatformAccess;
import control.ControlFlags;
import cylerel.app.R;
import strings.ResourceStrings;

/** The changelog screen's rows follow the session's flags, and empty groups take no rows. */
@RunWith(RobolectricTestRunner.class)
public class ChangelogDataTest {

    /**
     * Collects, group by group in order, the resource id of each SettingsChangelogItem's new
     * string. Items of other kinds, or without a new string, are skipped.
     */
    private static List<Integer> newTitles(List<ChangelogGroup> groups) {
        List<Integer> titles = new ArrayList<>();
        for (ChangelogGroup g : groups) {
            for (ChangelogItem item : g.getItems()) {
                if (item instanceof SettingsChangelogItem && ((SettingsChangelogItem) item).getNewStr() != null) {
                    titles.add(((SettingsChangelogItem) item).getNewStr().getResId());
                }
            }
        }
        return titles;
    }

    @Before
    public void platformWithoutSelectedAccount() {
        ResourceStrings.init(RuntimeEnvironment.getApplication());
        // the app's service locator (TwsApp installs it) answering only the platform access
        ClassLoader cl = getClass().getClassLoader();
        // Every PlatformAccess method returns null. A method of that interface with a primitive
        // return type would throw NullPointerException through this proxy.
        final Object platform = Proxy.newProxyInstance(cl, new Class[] {PlatformAccess.class}, (p, m, args) -> null);
        // Only getPlatformAccess answers; every other locator method returns null.
        AppServices.setServices((AppServiceLocator) Proxy.newProxyInstance(cl, new Class[] {AppServiceLocator.class},
                (p, m, args) -> "getPlatformAccess".equals(m.getName()) ? platform : null));
    }

    @After
    public void clearFlags() {
        // Without the reset, isRestricted would stay applied for later tests.
        ControlFlags.current().reset();
    }

    @Test
    public void restrictedClientsGetNoStatementsOrVirtualFxRows() {
        // Built before any flag is applied, so both rows are expected.
        List<Integer> open = newTitles(ChangelogData.INSTANCE.buildChangelog());
        assertTrue(open.contains(R.string.STATEMENTS_AND_TAX));
        assertTrue(open.contains(R.string.VIRTUAL_FX));

        ControlFlags.current().apply("isRestricted");
        List<Integer> restricted = newTitles(ChangelogData.INSTANCE.buildChangelog());
        assertFalse(restricted.contains(R.string.STATEMENTS_AND_TAX));
        assertFalse(restricted.contains(R.string.VIRTUAL_FX));
        // Exactly two fewer titles, so the flag removes these two rows and no other.
        assertEquals(open.size() - 2, restricted.size());
    }

    @Test
    public void emptyGroupAddsNoHeaderRow() {
        // a1 is listed twice, so the adapter gives each occurrence its own row.
        ChangelogItem a1 = new DescriptionChangelogItem(R.string.GENERAL);
        ChangelogItem b1 = new DescriptionChangelogItem(R.string.HOMEPAGE);
        SettingsChangelogAdapter adapter = new SettingsChangelogAdapter(Arrays.asList(
                new ChangelogGroup(R.string.GENERAL, Arrays.asList(a1, a1)),
                new ChangelogGroup(R.string.HOMEPAGE, Collections.<ChangelogItem>emptyList()),
                new ChangelogGroup(R.string.PORTFOLIO, Collections.singletonList(b1))));

        // GENERAL takes its header at 0 and a1 at 1 and 2. The empty HOMEPAGE group takes none.
        // PORTFOLIO takes its header at 3 and b1 at 4, which makes 5.
        assertEquals(5, adapter.getItemCount());
        assertTrue(adapter.isHeaderPosition(3));
        assertEquals(R.string.PORTFOLIO, adapter.getGroupTitle(3));
        assertEquals(b1, adapter.getItemAt(4));
    }
}
