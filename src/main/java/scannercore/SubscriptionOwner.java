package scannercore;

import cylerel.shared.activity.base.ExpandedRowSubscription;

/**
 * Keeps a scanner screen's scan and the subscription of its expanded result row
 * (app.scanner.ScannerQuotesSubscription); the scan reports its errors here.
 */
public interface SubscriptionOwner {
    ExpandedRowSubscription getExpandedSubscription();

    MarketScanner getScanner();

    void onError(String[] errors);
}
