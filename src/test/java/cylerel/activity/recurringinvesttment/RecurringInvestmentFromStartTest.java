/*
 * Drives the app from login against a stub broker server to check recurring investment plans. The
 * AAPL order ticket loads the user's plan and then turns its recurring investment offer off. A new
 * login as another user clears the plans loaded for the previous one. Each test gets a fresh
 * server in start and has it stopped in stop. The persistent ads flag that the first test changes
 * is put back in stop.
 */
package cylerel.activity.recurringinvesttment;

import static app.login.FromStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.contract.ConidExchange;
import app.login.FromStart;
import conid.ConidKey;
import contractdetails.ContractDetailsData;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.activity.orders.OrderEditFragment;
import cylerel.shared.activity.orders.BaseOrderEditFragment;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.recurringinvestment.RecurringInvestment;
import cylerel.shared.recurringinvestment.RecurringInvestmentManager;
import stubs.broker.StubBrokerServer;

/**
 * From the start: demo logs in and opens the order ticket for AAPL; the ticket asks for the user's recurring
 * investment plans (server command recurring.investments), and once the user has a plan the ticket's recurring
 * investment offer is off for good.
 */
@RunWith(RobolectricTestRunner.class)
public class RecurringInvestmentFromStartTest {
    private StubBrokerServer server;
    /**
     * Ads flag as read before the test changed it; it stays null when the test never reached that
     * read, and stop then leaves the config alone.
     */
    private Boolean adsBefore;

    @Before
    public void start() throws Exception {
        server = FromStart.server();
    }

    @After
    public void stop() throws Exception {
        FromStart.stop(server);
        if (adsBefore != null) {
            PersistentConfig.instance.setRecurringInvestmentsOrderAds(adsBefore);
        }
    }

    @Test
    public void ticketLearnsTheUsersPlanAndStopsOfferingOne() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        adsBefore = PersistentConfig.instance.isRecurringInvestmentsOrderAds();
        // Forces the offer on, so the false results checked later can come only from the ticket
        // having seen the plan.
        PersistentConfig.instance.setRecurringInvestmentsOrderAds(true);
        ConidKey aapl = new ConidKey.Builder(new ConidExchange("265598@SMART")).symbol("AAPL").secType("STK").build();
        // Intent for a buy ('B') ticket on AAPL, conid 265598 on SMART, with every other argument
        // null.
        Intent intent = BaseOrderEditFragment.getStartIntent(main, null, null, new ContractDetailsData(aapl), 'B', null, null, null);
        org.robolectric.android.controller.ActivityController<OrderEditActivity> screen = Robolectric.buildActivity(OrderEditActivity.class, intent).setup();
        OrderEditActivity ticket = screen.get();
        OrderEditFragment fragment = ticket.fragment();
        // stubs/server/data.txt: recurring DU100001 265598 MONTHLY 20270115
        RecurringInvestment plan = waitFor("the user's AAPL plan", () -> RecurringInvestmentManager.getInstance().findByConid(265598));
        assertEquals("MONTHLY", plan.getPlan().getFrequency());
        // A fixed yyyyMMdd pattern with the US locale keeps the comparison with the server's
        // 20270115 independent of the machine's locale.
        assertEquals("20270115", new SimpleDateFormat("yyyyMMdd", Locale.US).format(plan.getPlan().getNextDate()));
        waitFor("the ticket's record", () -> fragment.record() != null);
        // With a plan for the conid, the fragment's ad check for its record is false, and the
        // persistent flag set to true above is false again.
        assertFalse(fragment.showRecurringInvestmentAds(fragment.record()));
        assertFalse(PersistentConfig.instance.isRecurringInvestmentsOrderAds());
        // the ticket closes and lets its subscription go (a later ticket for AAPL must not find it)
        ticket.finish();
        screen.pause().stop().destroy();
    }

    @Test
    public void anotherUsersLoginDropsThePlansOfTheUserBefore() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        // Loads the plans directly, since no ticket is open here to ask for them.
        RecurringInvestmentManager.getInstance().refresh(main);
        waitFor("demo's AAPL plan", () -> RecurringInvestmentManager.getInstance().findByConid(265598));
        // A stopped server and a fresh one, so the next login runs the full login flow as a
        // different user.
        FromStart.stop(server);
        server = FromStart.server();
        // hedger (U400001) has no plan in stubs/server/data.txt
        FromStart.mainScreen("hedger", "hedge55");
        // waitFor polls until the lookup is null, which happens only once demo's plans are dropped
        // after hedger's login.
        waitFor("no AAPL plan for hedger", () -> RecurringInvestmentManager.getInstance().findByConid(265598) == null);
    }
}
