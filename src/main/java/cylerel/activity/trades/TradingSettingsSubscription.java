/*
 * A web-driven subscription for the "settings.html" page that issues PRESETS commands.
 * createCommand builds a TradesRequest from the version, the preset name and the read-only flag
 * held at that moment, so the setters must run first. Incoming messages pass through
 * preProcessReceivedData. It takes the "P" payload and dispatches on the "T" type: "BT" payloads
 * may switch the selected decision maker, "HS" payloads are dropped, and all others are passed on
 * as JSON text. Attaching an activity first invalidates the trade account manager, if one exists.
 */
package cylerel.activity.trades;

import cylerel.activity.base.BaseActivity;
import cylerel.activity.webdrv.WebDrivenSubscription;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.app.TradeAccountManager;

import java.util.Arrays;
import java.util.List;

import orders.DecisionMakers;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

import utils.LogUtils;

import webdrv.WebCommand;
import webdrv.WebDrivenCommand;

public class TradingSettingsSubscription extends WebDrivenSubscription {
    public String m_presetName;
    public boolean m_readOnly;

    public TradingSettingsSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public List getNativeButtons() {
        return Arrays.asList("NATIVE_BACK");
    }

    @Override
    public void addPayload(JSONObject payload, JSONObject wrapper) throws JSONException {
        super.addPayload(payload, wrapper);
        // Every outgoing payload is stamped with the subscription version under "V".
        payload.put("V", getVersion());
    }

    public void setPresetName(String presetName) {
        m_presetName = presetName;
    }

    public final void handleDecisionMakerChange(JSONObject payload) {
        JSONObject dataJson = payload.optJSONObject("data");
        String action = payload.optString("action");
        // Acts only on "response" actions that carry a "data" object. An empty or missing
        // "new_decision_maker" id leaves the current selection unchanged.
        if (dataJson != null && StringUtils.equals(action, "response")) {
            String dmId =  dataJson.optString("new_decision_maker");
            if (StringUtils.isNotEmpty(dmId)) {
                DecisionMakers.INSTANCE.selectDecisionMaker(dmId);
            }
        }
    }

    public void setReadOnly(boolean readOnly) {
        m_readOnly = readOnly;
    }

    @Override
    public String getPageUrl() {
        return "settings.html";
    }

    @Override
    public WebCommand createCommand() {
        // m_presetName is null and m_readOnly is false if their setters were never called.
        return new TradesRequest(getVersion(), m_presetName, m_readOnly);
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.PRESETS;
    }

    @Override
    public void attachActivity(BaseActivity a) {
        // The invalidation runs before the base class attaches the activity.
        TradeAccountManager.getInstance().ifPresent(tm -> ((TradeAccountManager) tm).invalidate());
        super.attachActivity(a);
    }

    @Override
    public String preProcessReceivedData(JSONObject json) {
        try {
            // A message missing "P" or "T" throws here, is logged below, and yields null.
            JSONObject payload = json.getJSONObject("P");
            String type = json.getString("T");
            if (LogUtils.isExtLogEnabled()) {
                LogUtils.logInfo(String.format("TradingSettingsSubscription.preProcessReceivedData: %s)", json));
            }
            if (LogUtils.equalsIgnoreCaseNullable(type, "BT")) {
                // The "BT" payload is still returned below after handling, because payload stays
                // non-null.
                handleDecisionMakerChange(payload);
            } else if (StringUtils.equals(type, "HS")) {
                // Clearing payload makes "HS" messages return null.
                payload = null;
            }
            if (payload != null) {
                return payload.toString();
            }
        } catch (JSONException e) {
            LogUtils.logWithFlag(e.getMessage(), true);
        }
        return null;
    }

}
