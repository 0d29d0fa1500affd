/*
 * Checks the FeatureFlags singleton. A JSON list of features loaded into it decides what each flag
 * reports until reset. request fails through the callback when no transport is set, and with a
 * transport it wraps the reply in a CqeResult. tearDown resets the instance and clears its
 * transport, since both live on the shared singleton and would otherwise carry into the next test.
 */
package features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cylerel.activity.selectcontract.ResultCallback;
import w1.CqeResult;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {

    @After
    public void tearDown() {
        FeatureFlags.getInstance().reset();
        FeatureFlags.getInstance().setTransport(null);
    }

    @Test
    public void loadedFeaturesDecideFlags() throws Exception {
        // Each entry has a key and an enabled flag. pending_portal_tasks also has a value, which
        // pendingPortalTasks then gives as its target.
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("key", "order_edit_blocked").put("enabled", true))
                .put(new JSONObject().put("key", "pending_portal_tasks").put("value", "portal_tasks").put("enabled", true))
                .put(new JSONObject().put("key", "soft_token").put("enabled", false));
        FeatureFlags flags = FeatureFlags.getInstance();
        flags.load(list);

        assertTrue(FeatureFlags.CURRENT.isSupported() && FeatureFlags.CURRENT.isEnabled());
        assertTrue(flags.pendingPortalTasks().isAvailable());
        assertEquals("portal_tasks", flags.pendingPortalTasks().target());
        // soft_token is listed but with enabled false, so being listed does not by itself turn a
        // flag on.
        assertFalse(FeatureFlags.isSoftTokenEnabled());
        assertNull(flags.getFeature("unknown"));

        // reset drops the loaded features, so CURRENT reads as unsupported again and pending
        // portal tasks as unavailable.
        flags.reset();
        assertFalse(FeatureFlags.CURRENT.isSupported());
        assertFalse(flags.pendingPortalTasks().isAvailable());
    }

    @Test
    public void questionsFailWithoutConnectionAndWrapTheAnswer() {
        AtomicReference<String> failure = new AtomicReference<>();
        // Only fail is overridden, which compiles only because done has a body in ResultCallback.
        FeatureFlags.getInstance().request(null, "explain_liquidation_trades", null, null, "k", new ResultCallback<Object>() {
            @Override
            public void fail(String error) {
                failure.set(error);
            }
        });
        assertTrue(failure.get() != null);

        // The transport lambda replies at once with an empty JSON object. The result is checked
        // right after request returns, so the callback must have run during the call.
        FeatureFlags.getInstance().setTransport((key, params, cqeKey, reply) -> reply.onResult(new JSONObject()));
        AtomicReference<Object> result = new AtomicReference<>();
        FeatureFlags.getInstance().request(null, "explain_liquidation_trades", null, null, "k", new ResultCallback<Object>() {
            @Override
            public void done(Object r) {
                result.set(r);
            }
        });
        assertTrue(result.get() instanceof CqeResult);
    }
}
