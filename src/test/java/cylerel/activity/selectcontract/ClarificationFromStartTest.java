package cylerel.activity.selectcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.login.FromStart;
import cylerel.activity.navmenu.NavMenuBlankActivity;
import cylerel.activity.options.OptionChainFromStartTest;
import cylerel.activity.orders.OrderEditActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.chart.ChartTraderLinePriceType;
import orders.OrderTicketTest;
import orders.TicketFromStart;
import strings.ResourceStrings;

/**
 * From the start: a contract listed on several exchanges (stubs/server/data.txt: listing 76792991 ARCA BATS) is
 * ambiguous when picked on the search screen: the search goes to the clarification list once, which shows it on each
 * exchange, and the one chosen there goes on (Trade -> Buy: the buy ticket for that listing, which places a limit
 * order).
 */
@RunWith(RobolectricTestRunner.class)
public class ClarificationFromStartTest extends TicketFromStart {
    @Test
    public void anAmbiguousPickIsClarifiedOnceThenTheChosenListingsTicketPlacesALimitOrder() throws Exception {
        NavMenuBlankActivity main = FromStart.mainScreen();
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.TRADE));
        FromStart.tapMenu(main, ResourceStrings.getString(R.string.BUY));
        QueryContractActivity search = FromStart.open(main, QueryContractActivity.class);
        OptionChainFromStartTest.search(search, "TSLA", "TSLA");
        // each switch of the search to the contract pick (the clarification list's screen) is counted
        AtomicInteger contractPicks = new AtomicInteger();
        StatefulSubscriptionActivity.State contractPick = search.getSubscription().contractSelectedState;
        Runnable pick = contractPick.stateTask;
        contractPick.stateTask = () -> {
            contractPicks.incrementAndGet();
            pick.run();
        };
        OptionChainFromStartTest.click(OptionChainFromStartTest.picks(search, "STK").get(0));

        ContractSelectActivity clarification = FromStart.open(search, ContractSelectActivity.class);
        ListView list = listOf(clarification);
        assertEquals(List.of("TSLA NASDAQ Tesla Inc", "TSLA ARCA Tesla Inc", "TSLA BATS Tesla Inc"), rows(list));
        // the search's answer lists TSLA on its three exchanges: the pick goes to the contract pick once, not once each
        assertEquals(1, contractPicks.get());
        assertTrue(list.isShown());
        list.performItemClick(null, 1, 1);

        FromStart.waitFor("the clarification list handing ARCA back", clarification::isFinishing);
        Shadows.shadowOf(search).receiveResult(clarification.getIntent(), Shadows.shadowOf(clarification).getResultCode(),
                Shadows.shadowOf(clarification).getResultIntent());
        OrderEditActivity ticket = FromStart.open(search, OrderEditActivity.class);
        FromStart.waitFor("the ticket's order rules", () -> ticket.fragment().getSubscription() != null
                && ticket.fragment().getSubscription().orderRules() != null);
        assertEquals('B', ticket.fragment().side());
        assertEquals("TSLA", ticket.fragment().record().contractInfo().symbol());
        assertEquals("76792991@ARCA", ticket.fragment().record().conidEx().encode());

        // TSLA trades near 245.10: a limit of 240.50 waits
        ticket.fragment().setPrice(ChartTraderLinePriceType.limit, 240.5);
        transmit(ticket.fragment(), ticket.findViewById(R.id.SliderTransmit));
        // the account's live orders hold the buy at that limit (beside the sell of TSLA in stubs/server/data.txt)
        OrderTicketTest.waitForLiveOrder("the TSLA limit buy placed", "76792991", o -> Character.valueOf('B').equals(o.getSide())
                && "LIMIT".equals(o.getOrderType())
                && "240.5".equals(String.valueOf((Object) fields.AccountFields.LIMIT_PRICE.getValue(o.getSource()))));
    }

    /** The screen's list (the first ListView under its window). */
    private static ListView listOf(ContractSelectActivity screen) {
        List<android.view.View> views = new ArrayList<>(List.of(screen.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ListView) {
                return (ListView) views.get(i);
            }
            if (views.get(i) instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) views.get(i);
                for (int k = 0; k < group.getChildCount(); k++) {
                    views.add(group.getChildAt(k));
                }
            }
        }
        throw new AssertionError("no list on " + screen);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list)).getText()));
        }
        return rows;
    }
}
