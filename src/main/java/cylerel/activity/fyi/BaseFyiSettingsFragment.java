/*
 * Base fragment for the FYI settings screen. It creates a FyiSettingsSubscription and, once the
 * view exists, builds a FyiSettingsLogic through the subclass. Lifecycle events, GCM availability
 * changes and received configuration are then forwarded to that logic. It also keeps a flag for
 * whether the GCM unavailability reason is shown, and carries that flag across state saves under
 * the "show reason" key.
 */
package cylerel.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.activity.base.BaseFragment;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.fyi.FyiSubscription2;
import cylerel.shared.fyi.FyiListener;
import cylerel.shared.fyi.FyiSettingsLogic;
import cylerel.shared.fyi.FyiSettingsSubscriptionLogic;
import cylerel.shared.gcm.GcmAvailability;

import org.json.JSONException;

import utils.LogUtils;

public abstract class BaseFyiSettingsFragment extends BaseFragment<FyiSettingsSubscription> implements FyiListener {
    /**
     * Created in onViewCreatedGuarded. The destroy, resume, save and callback paths dereference
     * it, so they expect the view to have been created first.
     */
    private FyiSettingsLogic m_fyiLogic;
    private boolean m_showGcmUnavailabilityReason = false;

    @Override
    public void showGcmUnavailabilityReason(boolean show) {
        m_showGcmUnavailabilityReason = show;
    }

    @Override
    public FyiSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object...args) {
        return new FyiSettingsSubscription(key);
    }

    @Override
    public boolean showGcmUnavailabilityReason() {
        return m_showGcmUnavailabilityReason;
    }

    public Activity activity() {
        return getActivity();
    }

    public abstract FyiSettingsLogic createLogic(Bundle savedInstanceState);

    @Override
    public FyiSubscription2 fyiSubscription() {
        return getOrCreateSubscription();
    }

    @Override
    public void gcmAvailabilityUpdated(GcmAvailability availability) {
        m_fyiLogic.updateGcmAvailability(availability);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fyi_settings, container, false);

        // Only a saved bundle can turn the flag on. A fresh view resets it to false, overriding
        // any earlier call to the setter.
        m_showGcmUnavailabilityReason = savedInstanceState != null && savedInstanceState.getBoolean("show reason", false);

        return layout;
    }

    @Override
    public void onDestroyGuarded() {
        // The logic is released before the base class destroy runs.
        m_fyiLogic.release();
        super.onDestroyGuarded();
    }

    @Override
    public void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData data) {
        LogUtils.logWithFlag("FYI config received in FyiSettingsActivity: " + data, true);
        m_fyiLogic.onConfigReceived();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_fyiLogic.resume();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // The flag is written under the same key that onCreateViewGuarded reads. It goes in before
        // the logic's own state and before super saves.
        outState.putBoolean("show reason", m_showGcmUnavailabilityReason);
        m_fyiLogic.saveState(outState);
        super.onSaveInstanceGuarded(outState);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // The saved bundle is passed on so the logic can restore what its saveState wrote.
        m_fyiLogic = createLogic(savedInstanceState);
    }

    public boolean privacyMode() {
        return getBaseActivity().privacyMode();
    }
}
