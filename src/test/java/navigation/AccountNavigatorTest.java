package navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ssoserver.AuthHeader;

@RunWith(RobolectricTestRunner.class)
public class AccountNavigatorTest {

    @After
    public void tearDown() {
        AccountNavigator.setOpener(null);
    }

    @Test
    public void ssoLinkBecomesTheHeaderOfItsPage() {
        AuthHeader h = AccountNavigator.headerOf("sso://account_deposit/funding?currency=USD");
        assertEquals("account_deposit", h.getAction());
        assertEquals("funding", h.getPage());
        assertEquals("USD", h.getParameters().get("currency"));
        assertNull(AccountNavigator.headerOf("https://example.org/page"));
    }

    @Test
    public void ssoPagesGoToTheInstalledOpener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No opener is installed yet, so openAccountAction returns false.
        assertFalse(AccountNavigator.openAccountAction(activity, "account_withdraw"));

        AtomicReference<AuthHeader> opened = new AtomicReference<>();
        AccountNavigator.setOpener((context, header) -> {
            opened.set(header);
            return true;
        });
        // With the installed opener answering true, openSsoLink returns true, and the title it was
        // given arrives as the header's header text.
        assertTrue(AccountNavigator.openSsoLink(activity, "sso://account_withdraw", "Withdraw"));
        assertEquals("account_withdraw", opened.get().getAction());
        assertEquals("Withdraw", opened.get().getHeader());
    }
}
