package cylerel.activity.contractdetails2;

import android.app.Activity;

import control.Record;

/** The contract-details screen as its sections see it: the activity, the contract's record and the screens it opens. */
public interface ContractDetailsHost {
    Activity activity();

    /** The contract's record (live market data of the screen). */
    Record record();

    /** Opens a watchlist of the combo's legs. */
    void openLegsWatchList();

    /** The screen's subscription (its sections' subscriptions, live orders, web-app sections). */
    ContractDetailsSubscription2 getSubscription();

    /** The screen was opened from another contract details screen (one is below it in the task). */
    boolean launchedFromContractDetails();
}
