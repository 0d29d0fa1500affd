package cylerel.shared.fyi;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cylerel.app.R;
import cylerel.shared.gcm.GcmAvailability;

/**
 * The FYI settings screen: one switch per FYI type of the loaded configuration (on/off; disabled
 * when the account may not use the type), and the reason push is unavailable when asked to show
 * it. Changes are marked in the data and saved to the server when the screen is released.
 */
public class FyiSettingsLogic {
    private static final String SCROLL_KEY = "fyi.settings.scroll";

    private final FyiListener m_host;
    private int m_restoreScroll;

    public FyiSettingsLogic(FyiListener host, Bundle savedInstanceState) {
        m_host = host;
        m_restoreScroll = savedInstanceState != null ? savedInstanceState.getInt(SCROLL_KEY, 0) : 0;
        onConfigReceived();
    }

    private FyiSettingsSubscriptionLogic.FyiConfigurationData data() {
        FyiSubscription2 subscription = m_host.fyiSubscription();
        return subscription != null ? subscription.getFyiConfigData() : null;
    }

    /**
     * Shows the loaded configuration (nothing while none is loaded).
     */
    public void onConfigReceived() {
        ViewGroup container = (ViewGroup) m_host.findViewById(R.id.fyi_settings_container);
        final FyiSettingsSubscriptionLogic.FyiConfigurationData data = data();
        if (container == null) {
            return;
        }
        container.removeAllViews();
        if (data == null) {
            return;
        }
        for (Object o : data.sections.values()) {
            final FyiSettingsSubscriptionLogic.FyiSectionData section = (FyiSettingsSubscriptionLogic.FyiSectionData) o;
            SwitchCompat toggle = new SwitchCompat(container.getContext());
            toggle.setText(section.name != null && !section.name.isEmpty() ? section.name : section.type.getCode());
            toggle.setChecked(section.on);
            toggle.setEnabled(section.enabled && section.supported);
            toggle.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                if (section.on != checked) {
                    section.on = checked;
                    data.markDataChanged();
                }
            });
            container.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (m_restoreScroll > 0) {
            final int y = m_restoreScroll;
            m_restoreScroll = 0;
            View scroll = (View) container.getParent().getParent();
            scroll.post(() -> scroll.scrollTo(0, y));
        }
    }

    public void resume() {
        onConfigReceived();
    }

    /**
     * Shows why push notifications are unavailable, when the screen asks for it.
     */
    public void updateGcmAvailability(GcmAvailability availability) {
        TextView reason = (TextView) m_host.findViewById(R.id.fyi_gcm_reason);
        if (reason == null) {
            return;
        }
        boolean show = availability != null && !availability.available() && m_host.showGcmUnavailabilityReason();
        reason.setText(show ? availability.name() : "");
        reason.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void saveState(Bundle outState) {
        View container = m_host.findViewById(R.id.fyi_settings_container);
        if (container != null && container.getParent() != null && container.getParent().getParent() instanceof View) {
            outState.putInt(SCROLL_KEY, ((View) container.getParent().getParent()).getScrollY());
        }
    }

    /**
     * The screen goes away: the user's changes are saved to the server.
     */
    public void release() {
        FyiSubscription2 subscription = m_host.fyiSubscription();
        if (subscription != null) {
            subscription.refreshConfiguration();
        }
    }
}
