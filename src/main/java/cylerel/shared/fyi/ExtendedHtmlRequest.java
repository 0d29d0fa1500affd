/*
 * Finds a notification row by id and asks the session connection to fetch its extended HTML. On
 * progress it has the subscription show that text for the row id. A missing row or connection only
 * logs an error.
 */
package cylerel.shared.fyi;

import app.broker.AppServices;
import app.listeners.StatusListener;
import push.PushHandler;
import utils.LogUtils;

/**
 * Fetches the extended text of a row's notification, then has the subscription show it.
 */
public class ExtendedHtmlRequest {
    private final String m_rowId;
    private final FyiSubscription m_subscription;

    public ExtendedHtmlRequest(String rowId, FyiSubscription subscription) {
        m_rowId = rowId;
        m_subscription = subscription;
    }

    public void execute() {
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) m_subscription.getTableModel().getAdapter();
        final FyiTableRow row = adapter != null ? adapter.findRowById(m_rowId) : null;
        final PushHandler session = AppServices.getSessionFacade().getConnection();
        if (row == null || session == null) {
            LogUtils.logError("ExtendedHtmlRequest: no row or session for " + m_rowId);
            return;
        }
        session.fetchExtendedHtml(row.getFyi(), new StatusListener() {
            @Override
            public void onProgress(int progress) {
                // Only the id is passed, so the subscription finds the row again itself.
                m_subscription.showExtendedHtml(m_rowId);
            }

            @Override
            public void onMessage(String status) {
                // Status messages are only logged; nothing is shown.
                LogUtils.logError(status);
            }
        });
    }
}
