package cylerel.shared.activity.liveorders;

import orders.OrderStatuses;

/**
 * The colours of an order's status icon in the order lists: filled, cancelled, failed, working
 * (active) and not yet sent (inactive / any other status).
 */
public final class StatusView {
    public static final int FILLED_COLOR = 0xFF2E7D32;
    public static final int CANCELLED_COLOR = 0xFF9E9E9E;
    public static final int FAILED_COLOR = 0xFFD32F2F;
    public static final int ACTIVE_COLOR = 0xFF1976D2;
    public static final int PENDING_COLOR = 0xFFF57C00;

    private StatusView() {
    }

    /** The colour a status is shown in. */
    public static int colorOf(String status) {
        if (OrderStatuses.isFilled(status)) {
            return FILLED_COLOR;
        }
        if ("Cancelled".equals(status)) {
            return CANCELLED_COLOR;
        }
        if (OrderStatuses.isFailed(status)) {
            return FAILED_COLOR;
        }
        return OrderStatuses.isActive(status) ? ACTIVE_COLOR : PENDING_COLOR;
    }
}
