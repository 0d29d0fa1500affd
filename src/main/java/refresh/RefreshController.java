package refresh;

import cylerel.shared.activity.base.BaseSubscription;

/** Refreshes what a screen's subscription shows. */
public final class RefreshController {
    private RefreshController() {
    }

    /**
     * Refreshes one subscription (e.g. the post-trade screen after the allocation changed): it is
     * unsubscribed and subscribed again, so every request it makes on subscribe goes out anew.
     */
    public static class RefreshTask {
        private final BaseSubscription m_subscription;

        public RefreshTask(BaseSubscription subscription) {
            m_subscription = subscription;
        }

        public void execute() {
            m_subscription.unsubscribe();
            m_subscription.subscribe();
        }
    }
}
