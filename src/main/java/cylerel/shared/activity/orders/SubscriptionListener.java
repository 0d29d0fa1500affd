package cylerel.shared.activity.orders;

/**
 * Hears a load a subscription waits for (e.g. the scanners list's cloud load): onCancel when it
 * starts (the subscription shows its cancelable progress), register when it has ended (the
 * subscription clears the progress and checks its states again).
 */
public interface SubscriptionListener {
    void onCancel();

    void register();
}
