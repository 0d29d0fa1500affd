package orders;

public abstract class OrderStatuses {
    /**
     * These three match case-insensitively. The checks below are case-sensitive, so "submitted" is
     * not active.
     */
    public static boolean isPreSubmitted(String status) {
        return util.StringUtils.isNotEmpty(status) && "PreSubmitted".equalsIgnoreCase(status);
    }

    public static boolean isInactive(String status) {
        return util.StringUtils.isNotEmpty(status) && "Inactive".equalsIgnoreCase(status);
    }

    public static boolean isFailed(String status) {
        return util.StringUtils.isNotEmpty(status) && "Failed".equalsIgnoreCase(status);
    }

    public static boolean isActive(String status) {
        return "PreSubmitted".equals(status) ||
                "PendingSubmit".equals(status) ||
                "Submitted".equals(status);
    }

    public static boolean isFilled(String status) {
        return "Filled".equals(status);
    }

    public static boolean isDone(String status) {
        // Done means Filled or Cancelled. PendingCancel counts only in isDoneOrCancelling.
        return "Filled".equals(status) || "Cancelled".equals(status);
    }

    public static boolean isDoneOrCancelling(String status) {
        return isDone(status) || "PendingCancel".equals(status);
    }

    /** A working order (active, not being cancelled) can be modified. */
    public static boolean isModifiable(String status) {
        return isActive(status);
    }

    /** A working order, or one not yet sent out (Inactive), can be cancelled. */
    public static boolean isCancelable(String status) {
        return isActive(status) || isInactive(status);
    }

    /** A finished order (filled or cancelled) shows its average fill price; a working one its last fill. */
    public static boolean isAvgPriceStatus(String status) {
        return isDone(status);
    }
}
