/*
 * Drives CloseAllPositionsLogic and CloseAllPositionsSubscription under Robolectric against a
 * StubBrokerServer that is started before each test and stopped after it. Each test builds a Host
 * activity and gives it a fresh subscription. Where the server is needed it logs in, builds the
 * message source from CloseAllPositionsLogic, and sends a submit or cost report message through
 * the subscription. It then polls with await until the host finishes, starts an activity, or shows
 * a CapErrorDialog. The host keeps the subscription's initial response, so position counts can be
 * read before and after closing.
 */
package closepositions;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import account.AllocationDataHolder;
import app.login.ServerSession;
import control.Control;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import dialogs.CapErrorDialog;
import orders.CostReportResponse;
import orders.OrderMessageFactory;
import stubs.broker.StubBrokerServer;

/** Close all positions: the screen's rules and the close-all order against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloseAllPositionsTest {

    /** Hosts the subscription's dialogs as CloseAllPositionsActivity does. */
    public static class Host extends Activity implements CloseAllPositionsCallbacks {
        /**
         * Assigned in setUp only after the activity is built and resumed, so onCreateDialog must
         * not be reached before that assignment.
         */
        CloseAllPositionsSubscription sub;
        /**
         * Holds the latest response given to processInitialResponse and is null until the
         * subscription answers. Tests set it back to null so await waits for a fresh answer.
         */
        CostReportResponse initial;

        @Override protected Dialog onCreateDialog(int id, Bundle args) {
            // Id 110 gives the subscription's status dialog, and id 113 gives its error dialog
            // built from the args bundle. Any other id gives no dialog.
            return id == 110 ? sub.createStatusDialog() : id == 113 ? sub.createErrorDialog(this, args) : null;
        }

        /** Robolectric's showDialog asks this form. */
        @Override protected Dialog onCreateDialog(int id) {
            // Forwards with a null bundle, so a dialog created through this form gets no args.
            return onCreateDialog(id, null);
        }

        @Override protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
            // The message is read from args each time the dialog is prepared, so a reused dialog
            // shows the latest error. A missing key gives empty text.
            if (id == 113 && dialog instanceof CapErrorDialog) {
                ((CapErrorDialog) dialog).setErrorMessage(args.getString("cap_error_message", ""));
            }
        }

        @Override public void processInitialResponse(CostReportResponse response) {
            initial = response;
        }
    }

    private StubBrokerServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        // setup() runs create, start and resume, so the host is already resumed when its
        // subscription is assigned on the next line.
        host = Robolectric.buildActivity(Host.class).setup().get();
        host.sub = new CloseAllPositionsSubscription(new BaseSubscription.SubscriptionKey("CloseAllPositionsTest"));
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    private void login() throws Exception {
        ServerSession.login("demo", "demo123");
    }

    @Test
    public void withoutAnAccountNothingIsSentAndTheUserIsAskedToPickOne() {
        // No login happened, so no account is selected for the logic to use.
        CloseAllPositionsLogic logic = new CloseAllPositionsLogic(host, new FrameLayout(host), null, null);

        // With no selected account, createMessageSource returns null and shows the pick-an-account
        // toast instead of building a message.
        assertNull(logic.createMessageSource());
        assertEquals(host.getString(R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmingClosesEveryPositionOfTheAccountAndLeavesTheScreen() throws Exception {
        login();
        host.sub.resumeActivity(host);
        await(() -> host.initial != null);
        // Before closing, the logged-in account has no cost report and two positions in the
        // server's data.
        assertFalse(host.initial.hasCostReport());
        assertEquals(2, host.initial.positionsCount());

        CloseAllPositionsLogic logic = new CloseAllPositionsLogic(host, new FrameLayout(host), null, null);
        host.sub.sendMessage(OrderMessageFactory.createSubmitMessage(logic.createMessageSource()));
        // Submitting ends with the host finishing once the server's reply comes back, so the wait
        // is on isFinishing.
        await(host::isFinishing);

        assertTrue(host.isFinishing());
        // Clearing the stored response and the preview flag lets onSubscribe ask again, so the
        // next await sees a new answer, which must report zero positions.
        host.initial = null;
        host.sub.m_previewRequested = false;
        host.sub.onSubscribe();
        await(() -> host.initial != null);
        assertEquals(0, host.initial.positionsCount());
    }

    @Test
    public void theCostReportOpensTheServersReportAndStaysOnTheScreen() throws Exception {
        login();
        CloseAllPositionsLogic logic = new CloseAllPositionsLogic(host, new FrameLayout(host), null, null);

        host.sub.attachActivity(host);
        // Unlike submit, the cost report message makes the subscription start a VIEW intent and
        // leaves the host open.
        host.sub.sendMessage(OrderMessageFactory.createCostReportMessage(logic.createMessageSource()));
        ShadowActivity shadow = Shadows.shadowOf(host);
        await(() -> shadow.peekNextStartedActivity() != null);

        Intent report = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        // The report URL ends with the id of the account selected after login.
        assertEquals("http://127.0.0.1/cost-report/" + Control.getInstance().getSelectedAccount().getId(), report.getDataString());
        assertFalse(host.isFinishing());
    }

    @Test
    public void anAccountWithNothingToCloseShowsTheServersError() throws Exception {
        login();
        // Switches to DU100002, which the expected error text shows has no positions to close.
        Control.getInstance().changeAccount(AllocationDataHolder.getAccount("DU100002"), false);
        CloseAllPositionsLogic logic = new CloseAllPositionsLogic(host, new FrameLayout(host), null, null);

        host.sub.attachActivity(host);
        host.sub.sendMessage(OrderMessageFactory.createSubmitMessage(logic.createMessageSource()));
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof CapErrorDialog);

        CapErrorDialog dialog = (CapErrorDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The dialog shows the server's error text unchanged, set through onPrepareDialog from the
        // args bundle.
        assertEquals("No positions to close in DU100002", dialog.m_message.getText().toString());
        assertFalse(host.isFinishing());
    }
}
