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
}
