package performance;

import java.util.List;

/**
 * Gets the profit/loss chart of an option strategy (CBC request): its points (ChartPoint) and the
 * note the server adds for combinations, or why not.
 */
public interface ChartCallback {
    void onSuccess(List result, String impactChartNote);

    void onFail(String reason);
}
