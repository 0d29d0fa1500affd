/*
 * A Runnable that dismisses the owning subscription's preview progress state and then subscribes
 * that subscription to its order rules.
 */
package cylerel.shared.activity.orders;

public class ReloadRunnable implements Runnable {
    public final InnerSubscriptionTask task;

    public ReloadRunnable(InnerSubscriptionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.outer.presenterHost.dismissState(task.outer.previewSubscription);

        task.outer.subscribeOrderRules();
    }
}
