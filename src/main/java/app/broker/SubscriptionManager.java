package app.broker;

import accountdata.AccountSummary;
import accountdata.AccountValues;

import cylerel.shared.activity.base.BaseSubscription;
import combo.ComboSubscription;

import marketdata.MarketDataRecord;
import cylerel.activity.quotes.QuotesSubscription;
import ticker.MarketDataRequester;

/**
 * Adds, looks up and removes subscriptions keyed by BaseSubscription.SubscriptionKey, and exposes
 * shared subscription data.
 */
public interface SubscriptionManager {
    void addListener(BaseSubscription.SubscriptionKey listener);

    BaseSubscription.SubscriptionKey getListener();

    void unsubscribe(BaseSubscription subscription);

    void unsubscribeAll();

    boolean isSubscribed();

    void subscribe(BaseSubscription subscription);

    /** Keeps the subscription under its key, so a screen can find it again (AccountSubscriptionKeys.register). */
    void register(BaseSubscription subscription);

    void resubscribe();

    QuotesSubscription quotesSubscription();

    MarketDataRequester getTickerStore();

    ComboSubscription getComboSubscription();

    AccountSummary getAccountSummary();

    AccountValues getAccountValues();

    /**
     * Market data is looked up by an int id.
     */
    MarketDataRecord getMarketData(int id);

    /**
     * Returns the subscription for a key; what it returns when nothing matches depends on the
     * implementation.
     */
    BaseSubscription getSubscription(BaseSubscription.SubscriptionKey key);

    /**
     * Keeps a contract details section's subscription with the page (carousel index) it is on. A
     * manager without pages keeps it under its key only.
     */
    default void registerSubscription(BaseSubscription subscription, int carouselIdx) {
        register(subscription);
    }

    /**
     * The subscription kept for that section of the contract details screen; a manager that keeps
     * none per section has none (null).
     */
    default BaseSubscription locateSubscription(cylerel.activity.contractdetails4.config.ContractDetails4SectionDescriptor section) {
        return null;
    }

}
