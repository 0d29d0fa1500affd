package cylerel.activity.contractdetails2;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.connection.connect.ConnectMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.login.AccountSession;
import app.login.ServerSession;
import cylerel.activity.contractdetails.ContractDetailsOrderBottomSheet;
import cylerel.shared.persistent.CdSection;
import cylerel.shared.persistent.UserPersistentStorage;
import login.LoginCredentials;
import stubs.broker.StubBrokerServer;

/** The contract details orders section lists the contract's working orders and opens an order's sheet. */
@RunWith(RobolectricTestRunner.class)
public class OrdersCdSectionTest {

    private StubBrokerServer server;
    private ActivityController<ContractDetailsActivity2> controller;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        AccountSession session = AccountSession.getInstance();
        session.applyLogin(new LoginCredentials("demo", "demo123", null, false), ConnectMode.FRESH);
        await(() -> session.isLoggedIn() || session.loginError() != null);
        assertNull(session.loginError());
        UserPersistentStorage.initStorage("demo", RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause();
        }
        ServerSession.stop(server);
        UserPersistentStorage.resetInstance();
    }

    @Test
    public void workingOrderIsListedAndOpensItsSheet() throws Exception {
        // the stand-in server holds a working order: DU100001 BUY 10 MSFT LMT 300 GTC
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractDetailsActivity2.class)
                .putExtra(ContractDetailsActivity2.EXTRA_CONID_EXCHANGE, "272093@NASDAQ");
        controller = Robolectric.buildActivity(ContractDetailsActivity2.class, intent);
        ContractDetailsActivity2 activity = controller.setup().get();
        OrdersCdSectionWrapper section = (OrdersCdSectionWrapper) activity.getSection(CdSection.ORDERS.getKey());
        assertNotNull(section);

        await(() -> {
            ShadowLooper.idleMainLooper();
            return section.hasOrders() && section.adapter.getCount() > 0;
        });
        ShadowLooper.idleMainLooper();
        assertEquals("1 / 1", section.counter.getText().toString());

        section.ordersList.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ContractDetailsOrderBottomSheet sheet = (ContractDetailsOrderBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(ContractDetailsOrderBottomSheet.TAG);
        assertNotNull(sheet);
        assertTrue(sheet.isAdded());
    }
}
