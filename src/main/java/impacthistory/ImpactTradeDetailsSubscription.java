package impacthistory;

import cylerel.activity.trades.TradeDetailsSubscription;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * The impact trade details screen's subscription: the trade's details as TradeDetailsSubscription
 * has them; the screen's "manage recurring investment" panel opens the trade's recurring investment.
 */
public class ImpactTradeDetailsSubscription extends TradeDetailsSubscription {

    public ImpactTradeDetailsSubscription(String execId, String tradeKey, BaseSubscription.SubscriptionKey key) {
        super(execId, tradeKey, key);
    }

    /** Opens the recurring investment the trade belongs to (looked up by its recurring order id). */
    public void manageRecurringInvestment() {
        requestRecurringInvestmentId();
    }
}
