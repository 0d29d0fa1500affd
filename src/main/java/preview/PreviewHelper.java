package preview;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.activity.orders.OrderBaseActivity;

/**
 * Order previews that had to wait (e.g. for the storage permission the cost report needs) are
 * kept as the order screen's "preview pending" flag; the Task sends such a waiting preview.
 */
public final class PreviewHelper {

    private PreviewHelper() {
    }

    /** A state of the order screen that, when started, sends its waiting preview (if one waits). */
    public static class Task extends StatefulSubscriptionActivity.ImmediateState {
        private final OrderBaseActivity host;

        public Task(OrderBaseActivity host) {
            host.super(true);
            this.host = host;
        }

        @Override
        public void runAction() {
            if (host.isPreviewPending()) {
                host.setPreviewPending(false);
                // No order given: the screen builds the request from its current order.
                host.requestOrderPreviewWithEuCostReport(null);
            }
        }
    }
}
