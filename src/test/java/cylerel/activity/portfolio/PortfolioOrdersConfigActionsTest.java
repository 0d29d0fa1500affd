/*
 * Tests PortfolioOrdersConfigActions by binding it to a hand-built header that holds only the
 * withdraw and close-positions views, with a PageConfigProvider that counts menu dismissals. The
 * first test initialises the platform, config, strings, storage, client identity and a logged-out
 * session, then attaches the page to an activity before clicking withdraw. The second binds to a
 * page that is never attached and clicks both buttons.
 */
package cylerel.activity.portfolio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import strings.ResourceStrings;
import app.login.AccountSession;
import cylerel.shared.app.BaseTwsPlatform;
import cylerel.shared.persistent.ContextPersistentStorage;
import cylerel.shared.persistent.PersistentConfig;
import utils.AndroidClientIdentity;
import utils.ClientIdentity;

/** The portfolio config header's buttons: withdraw without the outbound right, and clicks of a detached page. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioOrdersConfigActionsTest {

    /** A portfolio page with no table. */
    public static class Page extends BasePortfolioFragment {
        /**
         * The empty subscription keeps this page from opening any data stream, so the actions run
         * against a bare fragment.
         */
        @Override public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
            return BaseSubscription.EMPTY;
        }
        /**
         * The table hooks do nothing because this page has no table to bind.
         */
        @Override public void bindTable() {}
        @Override public void unbindTable() {}
        @Override public void storagePermissionsChanged(boolean granted) {}
        @Override public boolean onPrepareDialog(int dlgId, android.app.Dialog dialog, android.os.Bundle args) { return false; }
    }

    /**
     * Counts calls to dismissPageConfigurationDialog; JUnit builds a new test instance for each
     * test, so every test starts from 0.
     */
    private int dismissed;
    private final PageConfigProvider menu = new PageConfigProvider() {
        @Override public void dismissPageConfigurationDialog() {
            dismissed++;
        }
    };

    /**
     * The header carries only the two ids the binding looks up, and both are plain Views, so a
     * click reaches only the listener bindConfigView sets.
     */
    private View header(AppCompatActivity context) {
        FrameLayout header = new FrameLayout(context);
        View withdraw = new View(context);
        withdraw.setId(R.id.withdrawButton);
        header.addView(withdraw);
        View closePositions = new View(context);
        closePositions.setId(R.id.closePositionsButton);
        header.addView(closePositions);
        return header;
    }

    @Test
    public void withdrawWithoutOutboundRightSaysSoAndClosesTheMenu() {
        Application app = RuntimeEnvironment.getApplication();
        BaseTwsPlatform.init(app);
        PersistentConfig.instance = null;
        PersistentConfig.initialize(app);
        ResourceStrings.init(app);
        ContextPersistentStorage.initialize(app);
        ClientIdentity.setInstance(new AndroidClientIdentity(app));
        AccountSession.init(); // a session that is not logged in
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Page page = new Page();
        // commitNow attaches the page synchronously, so the page is already attached when withdraw
        // is clicked.
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        View header = header(activity);
        new PortfolioOrdersConfigActions(page).bindConfigView(header, menu);

        header.findViewById(R.id.withdrawButton).performClick();

        assertEquals(ResourceStrings.getFormatted(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                ResourceStrings.getString(R.string.WITHDRAW)), ShadowToast.getTextOfLatestToast());
        // Exactly one dismissal: the refused withdraw still closes the menu.
        assertEquals(1, dismissed);
    }

    @Test
    public void clicksOfADetachedPageAreDroppedButWithdrawStillClosesTheMenu() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View header = header(activity);
        // This page is never added to a fragment manager, so it stays detached while its buttons
        // are clicked.
        new PortfolioOrdersConfigActions(new Page()).bindConfigView(header, menu);

        header.findViewById(R.id.closePositionsButton).performClick();
        header.findViewById(R.id.withdrawButton).performClick();

        // No toast shows because both clicks are dropped; the withdraw click still counts the one
        // dismissal checked next.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, dismissed);
    }
}
