/*
 * Declares one Record callback, which does nothing unless an implementer overrides it.
 */
package cylerel.shared.activity.orders;

import control.Record;

public interface RecurringInvestmentListener {

    default void updateRecurringInvestment(Record data) {

    }

}
