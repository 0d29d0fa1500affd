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

    /** The screen's layout inflater. */
    android.view.LayoutInflater getLayoutInflater();

    /** A position section opened or closed: the screen lays its position sections out again. */
    void updatePartitionAllocations();

    /** Rolls the contract's position (the ticket on the closing side). */
    void rollPosition();

    /** Opens the exit strategy tool for the position (strategy: the position's exit strategy, null for none). */
    void exitStrategy(String strategy);

    /** Opens the order ticket on that side; closing: the side that closes the position. */
    void createOrder(char side, boolean closing, portfolio.PortfolioPosition2 position);

    /** Opens the exercise of the contract's options. */
    void exerciseOption();

    /** Opens the delivery intent of the contract's position. */
    void onDeliveryIntent();

    /** Opens the currency conversion of the (currency) position. */
    void onExchangePosition();
}
