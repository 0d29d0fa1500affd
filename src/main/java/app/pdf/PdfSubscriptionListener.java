/*
 * Base callback for store notifications. It holds the set of keys a subscriber listens for, so a
 * dispatcher can filter through containsKey before calling onUpdate or onError.
 */
package app.pdf;

import java.util.HashSet;
import java.util.Set;

import strategy.ChartKeys;
import strategy.ContractKeys;
import strategy.StrategyKeys;

import messages.AccountMessage;

public abstract class PdfSubscriptionListener {

    /**
     * The key constants are static but not final, so they can be reassigned at run time.
     */
    public static String CHART_KEY         = ChartKeys.CHART;
    public static String DATES_KEY         = "PU";
    public static String PDF_CHART_KEY     = "PM_PC";
    public static String STRATEGY_KEY      = StrategyKeys.STRATEGY;
    public static String CONTRACT_KEY      = ContractKeys.CONTRACT;
    public static String PRICE_KEY         = "PP";

    /**
     * Raw set built from the constructor array; duplicate keys collapse to one entry.
     */
    public final Set keys = new HashSet();

    public PdfSubscriptionListener(String[] keys)
    {
        for (String key : keys)
            this.keys.add(key);
    }

    public final boolean containsKey(String key) {
        return keys.contains(key);
    }

    /**
     * Both message strings are passed; the subclasses in this package display msg1.
     */
    public abstract void onError(final String msg0,
                                 final String msg1,
                                 final Integer code,
                                 final boolean underlying,
                                 final AccountMessage accountMessage);

    public abstract void onUpdate(String key);
}
