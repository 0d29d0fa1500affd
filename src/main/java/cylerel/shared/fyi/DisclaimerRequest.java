/*
 * Finds a notification row by id in the subscription's table adapter and asks the session
 * connection for that notification's disclaimer. When the fetch reports progress, it stores the
 * disclaimer id on the notification and asks the subscription to show the disclaimer for the
 * stored origin. A missing adapter, row, connection or disclaimer key only logs an error.
 */
package cylerel.shared.fyi;

import app.broker.AppServices;
import app.listeners.StatusListener;
import disclaimers.DisclaimerKey;
import push.PushHandler;
import utils.LogUtils;

/**
 * Fetches the disclaimer of a row's notification, then has the subscription show it (for the
 * origin that asked: opening the row or the user's check box).
 */
public class DisclaimerRequest {
    private final BaseFyiTableModelAdapter.Origin m_origin;
    private final String m_rowId;
    private final FyiSubscription m_subscription;

    public DisclaimerRequest(BaseFyiTableModelAdapter.Origin origin, String rowId, FyiSubscription subscription) {
        m_origin = origin;
        m_rowId = rowId;
        m_subscription = subscription;
    }

    public void execute() {
        // The adapter can be null, in which case no row is found.
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.getTableModel().getAdapter();
        final FyiTableRow row = adapter != null ? adapter.findRowById(m_rowId) : null;
        final PushHandler session = AppServices.getSessionFacade().getConnection();
        if (row == null || session == null || row.getFyi().getDisclaimerKey() == null) {
            LogUtils.logError("DisclaimerRequest: no row, session or disclaimer for " + m_rowId);
            return;
        }
        final DisclaimerKey key = row.getFyi().getDisclaimerKey();
        session.fetchDisclaimer(key, new StatusListener() {
            @Override
            public void onProgress(int progress) {
                // The id is stored on the notification before the subscription is asked, and this
                // repeats on every progress report.
                row.getFyi().setDisclaimerId(key.getId());
                m_subscription.requestDisclaimer(adapter, key.getId(), m_origin, m_rowId);
            }

            @Override
            public void onMessage(String status) {
                // Failures are only logged; the user is not told.
                LogUtils.logError(status);
            }
        });
    }
}
