package cylerel.shared.activity.orders;

import static org.junit.Assert.assertFalse;

import cylerel.activity.selectcontract.ResultCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import utils.LogManager;
import utils.TaggedLogger;

/** The EU cost report save: what it logs. */
@RunWith(RobolectricTestRunner.class)
public class CostReportTest {

    @Test
    public void saveRequestLogLeavesOutTheEncodedReport() {
        LogManager.basicLogger = new TaggedLogger("test");
        new BaseOrderSubscriptionLogic.CostReportCallback(new ResultCallback() {
        }).onResult(new JSONObject(), "eyJkYXRhIjp7fX0", "http://127.0.0.1:9/save");
        assertFalse(ShadowLog.getLogs().stream().anyMatch(i -> i.msg.contains("eyJkYXRhIjp7fX0")));
    }
}
