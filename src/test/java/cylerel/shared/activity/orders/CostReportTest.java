/*
 * Tests the cost report path in the order code. It checks what CostReportCallback writes to the
 * log for a save request, and the payload that OrderUtils.publishCostReportJson hands its callback
 * for a given JSON report. It also checks how OrderUtils.formatQuantityValue writes zero and a
 * negative number.
 */
package cylerel.shared.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cylerel.activity.selectcontract.ResultCallback;

import links.LinkItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import utils.LogManager;
import utils.TaggedLogger;

/** The EU cost report save: the payload it sends and what it logs; and how a plain quantity is written. */
@RunWith(RobolectricTestRunner.class)
public class CostReportTest {

    @Test
    public void saveRequestLogLeavesOutTheEncodedReport() {
        // The tagged logger routes the callback's log lines to ShadowLog, where the next assertion
        // searches them.
        LogManager.basicLogger = new TaggedLogger("test");
        new BaseOrderSubscriptionLogic.CostReportCallback(new ResultCallback() {
        }).onResult(new JSONObject(), "eyJkYXRhIjp7fX0", "http://127.0.0.1:9/save");
        // No log message may contain the encoded payload string that was passed to onResult.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains("eyJkYXRhIjp7fX0")));
    }

    @Test
    public void publishedPayloadHoldsTheWholeReport() throws Exception {
        // A one-element array lets the anonymous callback hand the payload back to the test.
        String[] sent = new String[1];
        OrderUtils.publishCostReportJson(new LinkItem("k", "http://127.0.0.1:9/save", null, null, null, false),
                new JSONObject("{\"a\":1}"), new ICostReportCallback() {
                    public void onResult(JSONObject json, String payload, String url) {
                        sent[0] = payload;
                    }

                    public void onMessage(String msg) {
                    }
                });
        // The payload must equal this exact encoded form of {"a":1}.
        assertEquals("eyJhIjoxfQ", sent[0]);
    }

    @Test
    public void zeroAndNegativeQuantitiesShowAsThemselves() {
        assertEquals("0", OrderUtils.formatQuantityValue(0));
        assertEquals("-3", OrderUtils.formatQuantityValue(-3));
    }
}
