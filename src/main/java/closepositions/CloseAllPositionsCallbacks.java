package closepositions;

import orders.CostReportResponse;

/**
 * What the close-all-positions screen is told by its subscription: the first reply of the
 * server to the close-all preview (whether a cost report can be asked for).
 */
public interface CloseAllPositionsCallbacks {
    void processInitialResponse(CostReportResponse response);
}
