/*
 * Shows trading settings as a web-driven fragment and builds its subscription from the arguments
 * its activity passes. createSubscription takes the preset name from the conid/exchange extra and
 * read-only mode from the flag extra.
 */
package cylerel.activity.trades;

import cylerel.activity.webdrv.WebDrivenFragment;
import cylerel.shared.activity.base.BaseSubscription;

import webdrv.WebAppType;

public class TradingSettingsFragment extends WebDrivenFragment<TradingSettingsSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public TradingSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        TradingSettingsSubscription subscription = new TradingSettingsSubscription(key);
        // When no preset was given the key is absent, and getString returns null.
        subscription.setPresetName(getArguments().getString("cylerel.activity.conidExchange"));
        // The flag defaults to false, so the subscription is writable unless the flag was set.
        subscription.setReadOnly(getArguments().getBoolean("cylerel.activity.trading.settings.oppisim", false));
        return subscription;
    }

    @Override
    public String loggerName() {
        return "TradingSettingsFragment";
    }
}
