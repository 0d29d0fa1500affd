package cylerel.activity.webdrv.restapiwebapp.lens;

import android.content.Context;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import account.Account;
import control.Control;
import control.ControlFlags;
import cylerel.activity.selectcontract.ResultCallback;
import cylerel.shared.web.ImpactRemoteAPI;
import utils.LogUtils;

/**
 * The lens (impact) settings of the user's accounts, loaded from the impact service
 * (ImpactRemoteAPI.loadImpactSettings) once per account after login and kept until logout.
 */
public class LensStatesManager {

    private static final LensStatesManager INSTANCE = new LensStatesManager();

    private final Map<String, JSONObject> m_settings = new ConcurrentHashMap<>();
    private final Set<String> m_pending = ConcurrentHashMap.newKeySet();

    public static LensStatesManager getInstance() {
        return INSTANCE;
    }

    /** Asks for the account's impact settings unless a request for it is under way. */
    public void requestImpactSettings(Context context, final String accountId) {
        if (accountId == null || !m_pending.add(accountId)) {
            return;
        }
        ImpactRemoteAPI.loadImpactSettings(context, accountId, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                m_pending.remove(accountId);
                if (result instanceof JSONObject) {
                    m_settings.put(accountId, (JSONObject) result);
                }
            }

            @Override
            public void onFailure(String error) {
                m_pending.remove(accountId);
                LogUtils.logError("LensStatesManager: impact settings of " + accountId + " failed: " + error);
            }
        });
    }

    /** The account's impact settings; null until loaded. */
    public JSONObject impactSettings(String accountId) {
        return accountId == null ? null : m_settings.get(accountId);
    }

    public boolean hasImpactSettings(String accountId) {
        return impactSettings(accountId) != null;
    }

    /** After login: loads the selected account's settings when impact is on and they are not there yet. */
    public void onLoggedIn() {
        if (!ControlFlags.isImpactEnabled()) {
            return;
        }
        Account account = Control.getInstance().getSelectedAccount();
        if (account != null && !hasImpactSettings(account.getId())) {
            requestImpactSettings(app.broker.AppServices.getPlatformStore().getContext(), account.getId());
        }
    }

    /** Forgets everything (logout). */
    public void reset() {
        m_settings.clear();
        m_pending.clear();
    }
}
