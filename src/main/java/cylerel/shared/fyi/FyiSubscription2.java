/*
 * Lets callers refresh the FYI configuration and read its current data.
 */
package cylerel.shared.fyi;

public interface FyiSubscription2 {
	void refreshConfiguration();
	FyiSettingsSubscriptionLogic.FyiConfigurationData getFyiConfigData();
}
