/*
 * Sends impact.* commands through Control.requestCommandData to a StubBrokerServer and checks the
 * JSON answers. These are the industries of a contract, the contracts of an industry code or of a
 * similar_ code, the popular contracts for a security type, and the error for an unknown code. run
 * turns the callback API into a blocking call that returns whichever outcome arrived, and
 * contracts flattens a result's contracts array into a list of strings for comparison.
 */
package app.contract;

import static app.login.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.ServerSession;
import control.Control;
import stubs.broker.StubBrokerServer;

/** The contract search's industry commands (35=CM impact.*) through Control.requestCommandData against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class IndustryCommandsServerTest {

    private StubBrokerServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerSession.start();
        ServerSession.login("demo", "demo123");
    }

    @After
    public void tearDown() throws Exception {
        ServerSession.stop(server);
    }

    /**
     * Both callbacks write to the same reference: a JSONObject on success, the error text on
     * failure. The caller tells them apart by type. String.valueOf turns a null error into the
     * text null, so the reference is still set and await ends.
     */
    private static Object run(String code, JSONObject params) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Control.getInstance().requestCommandData(new CommandData(code, params), new CommandDataCallback() {
            @Override
            public void onResult(JSONObject r) {
                result.set(r);
            }

            @Override
            public void onError(String error) {
                result.set(String.valueOf(error));
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    private static List<String> contracts(Object result) {
        // The assertion message carries the result, so when the command failed its error text
        // shows in the failure instead of a ClassCastException.
        assertTrue("result: " + result, result instanceof JSONObject);
        JSONArray array = ((JSONObject) result).optJSONArray("contracts");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    @Test
    public void industriesListsAndSimilarContractsComeFromTheContractsIndustries() throws Exception {
        // conidEx values are conid@exchange strings, the same form in which the contract lists
        // come back.
        JSONObject industries = (JSONObject) run("impact.industries", new JSONObject().put("conidEx", "76792991@NASDAQ"));
        JSONArray list = industries.getJSONArray("industries");
        assertEquals(2, list.length());
        assertEquals("AUTO", list.getJSONObject(0).getString("code")); // the given contract's industry first
        assertEquals("Technology", list.getJSONObject(1).getString("name"));

        Object tech = run("impact.industry", new JSONObject().put("code", "TECH"));
        assertEquals(List.of("265598@NASDAQ", "272093@NASDAQ", "8314@NYSE"), contracts(tech));
        // With no nextPage key, the three contracts are the whole TECH list.
        assertFalse(((JSONObject) tech).has("nextPage"));
        // similar_ followed by a conid gives the TECH list without that conid itself: three
        // contracts become two.
        assertEquals(List.of("272093@NASDAQ", "8314@NYSE"), contracts(run("impact.industry", new JSONObject().put("code", "similar_265598"))));

        List<String> popular = contracts(run("impact.popular", new JSONObject().put("secType", "OPT").put("conidEx", "8314@NYSE")));
        assertEquals(3, popular.size()); // stocks (they have option chains) but IBM
        assertEquals("76792991@NASDAQ", popular.get(2)); // AAPL and MSFT are held in accounts, TSLA is not
        // An unknown code comes back through onError, so run returns a String; String.valueOf lets
        // the contains check work whichever type came back.
        assertTrue(String.valueOf(run("impact.industry", new JSONObject().put("code", "NOPE"))).contains("No such industry"));
    }
}
