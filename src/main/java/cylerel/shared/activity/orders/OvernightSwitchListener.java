/*
 * Callback asked to switch the order to overnight trading.
 */
package cylerel.shared.activity.orders;

public interface OvernightSwitchListener {
    void switchToOvernightTrading();
}
