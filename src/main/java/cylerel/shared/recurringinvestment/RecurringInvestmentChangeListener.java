package cylerel.shared.recurringinvestment;

/**
 * Told when the user's recurring investments changed (the order ticket refreshes its recurring
 * investment offer).
 */
public interface RecurringInvestmentChangeListener {
    void onChanged();
}
