/*
 * Receives the settings logic's results: loaded configuration data and GCM availability changes,
 * both posted to the host's UI thread. It also provides view lookup and a flag for showing why GCM
 * is unavailable.
 */
package cylerel.shared.fyi;

import android.view.View;

import cylerel.shared.gcm.GcmAvailability;

public interface FyiListener {
	void onFyiSettings(FyiSettingsSubscriptionLogic.FyiConfigurationData fyiConfigData);
	void gcmAvailabilityUpdated(GcmAvailability availability);
	View findViewById(int id);
	boolean showGcmUnavailabilityReason();
	void showGcmUnavailabilityReason(boolean val);

	FyiSubscription2 fyiSubscription();
}
