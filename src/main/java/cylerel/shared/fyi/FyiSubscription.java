/*
 * Base subscription for an FYI message list that lets a message open only once its disclaimer has
 * been read. Subclasses supply the table model and the way a disclaimer is requested by id.
 * openRow, onDisclaimerChecked and showExtendedHtml each find the row by id through the model's
 * BaseFyiTableModelAdapter, and each returns quietly when the adapter or the row is null. Server
 * work goes through the PushHandler from the session facade, which is looked up again and
 * null-checked at each asynchronous step. When a disclaimer or extended HTML is missing locally, a
 * DisclaimerRequest or ExtendedHtmlRequest bound to this subscription fetches it.
 */
package cylerel.shared.fyi;

import android.app.Activity;
import android.os.Bundle;

import app.broker.AppServices;

import app.listeners.StatusListener;

import disclaimers.DisclaimerItem;
import disclaimers.DisclaimerKey;
import disclaimers.DisclaimerListener;

import push.PushHandler;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.StatefulSubscriptionActivity;

import java.util.List;

import utils.LogUtils;

import util.StringUtils;

public abstract class FyiSubscription extends StatefulSubscriptionActivity {

    public FyiSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public abstract FyiListTableModel getTableModel();

    /** Whether the list's adapter holds its updates back (isSuppressUpdates of the table's BaseFyiTableModelAdapter). */
    public boolean isSuppressUpdates() {
        Object adapter = getTableModel().getAdapter();
        // A null adapter, or one of another type, counts as not suppressing, so the UI updates
        // still go through.
        return adapter instanceof BaseFyiTableModelAdapter && ((BaseFyiTableModelAdapter) adapter).isSuppressUpdates();
    }

    /**
     * Implemented by subclasses to ask for a disclaimer by id. onDisclaimerChecked calls it
     * whenever it does not start a DisclaimerRequest, so the id it passes can be null or empty
     * when the box was unchecked.
     */
    public abstract void requestDisclaimer(BaseFyiTableModelAdapter adapter, String disclaimerId, BaseFyiTableModelAdapter.Origin origin, String rowId);

    /**
     * Runs as a chain of callbacks. First, fetchDisclaimer is called for the row's key. From its
     * onProgress, the full list of disclaimers is reloaded, and the marking happens in onLoaded.
     * Nothing happens when there is no connection, either at the start or at the reload, and
     * errors are only logged.
     */
    public void markDisclaimerRead(final FyiTableRow row) {
        final PushHandler session = AppServices.getSessionFacade().getConnection();
        if (session != null) {
            session.fetchDisclaimer(row.getFyi().getDisclaimerKey(), new StatusListener() {
                @Override
                public void onMessage(String message) {
                    LogUtils.logError(message);
                }

                @Override
                public void onProgress(int percent) {
                    // The connection is looked up again because the session may have changed or
                    // closed since the fetch was started.
                    PushHandler session = AppServices.getSessionFacade().getConnection();
                    if (session != null) {
                        session.loadDisclaimers(new DisclaimerListener() {
                            @Override
                            public void onMessage(String message) {
                                LogUtils.logError(message);
                            }

                            @Override
                            public void onLoaded(int count, List disclaimers) {
                                // The UI and the read flag change only while isSuppressUpdates()
                                // is false. Otherwise the reloaded list is ignored and only a log
                                // line is written.
                                if (!isSuppressUpdates()) {
                                    DisclaimerKey key = row.getFyi().getDisclaimerKey();
                                    // Only the first item with an equal key is flagged read. If
                                    // none matches, the list is left as it is, but the row itself
                                    // is still marked read below.
                                    for (DisclaimerItem disclaimer : (List<DisclaimerItem>) disclaimers) {
                                        if (key.equals(disclaimer.getKey())) {
                                            disclaimer.setRead(true);
                                            break;
                                        }
                                    }
                                    row.getFyi().setRead(true);
                                    row.getFyi().update();

                                    PushHandler session = AppServices.getSessionFacade().getConnection();
                                    if (session != null) {
                                        // Reports the read state to the server using the row's own
                                        // request, again only if a connection still exists.
                                        session.markRead(row.getRequest());
                                    }

                                    if (getTableModel().getAdapter() instanceof BaseFyiTableModelAdapter) {
                                        // The row's index is looked up afresh because the list may
                                        // have changed during the asynchronous calls.
                                        int rowIndex = ((BaseFyiTableModelAdapter) getTableModel().getAdapter()).indexOfFyi(row.getFyi().getId());
                                        getTableModel().notifyRowUpdated(rowIndex);
                                    }
                                } else {
                                    LogUtils.logInfo("Cannot mark disclaimer read in UI, FyiSubscription is not active");
                                }
                            }

                            @Override
                            public void onProgress(int percent) {

                            }
                        });
                    }
                }
            });
        }
    }

    public void openRow(final BaseFyiTableModelAdapter.Origin origin, final String rowId) {
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getAdapter();

        if (adapter == null) {
            return;
        }

        final FyiTableRow row = adapter.findRowById(rowId);

        if (row == null) {
            return;
        }

        PushHandler session = AppServices.getSessionFacade().getConnection();

        if (session != null) {
            // Check whether the disclaimer is already read
            session.loadDisclaimers(new DisclaimerListener() {
                @Override
                public void onMessage(String message) {
                    LogUtils.logError(message);
                }

                @Override
                public void onLoaded(int count, List disclaimers) {
                    // Starts as true, so a row whose key matches no loaded disclaimer is treated
                    // as read and opens directly.
                    boolean read = true;
                    for (DisclaimerItem disclaimer : (List<DisclaimerItem>) disclaimers) {
                        if (row.getFyi().getDisclaimerKey().equals(disclaimer.getKey())) {
                            read = disclaimer.isRead();
                            row.getFyi().setRead(read);
                            break;
                        }
                    }

                    // The row opens if its page was opened before, its disclaimer is read, or a
                    // disclaimer id is already present. Otherwise, a DisclaimerRequest starts only
                    // when no state is current; if a state is set, the tap is dropped. For
                    // example, an unread matching disclaimer with a closed page, an empty id and a
                    // null state leads to a DisclaimerRequest.
                    if (row.getHtmlPage().isOpened() || read || !StringUtils.isNullOrEmpty(row.getFyi().getDisclaimerId())) {
                        adapter.onRowAction(origin, rowId);
                    } else if (getCurrentState() == null) {
                        new DisclaimerRequest(
                                origin,
                                rowId,
                                FyiSubscription.this
                        ).execute();
                    }
                }

                @Override
                public void onProgress(int percent) {
                }
            });
        }
    }

    /**
     * Records the checkbox state on the row before deciding what to do. A checked row without a
     * disclaimer id fetches one through DisclaimerRequest. Every other case, including unchecking,
     * goes to requestDisclaimer with whatever id the row holds.
     */
    public void onDisclaimerChecked(String rowId, boolean isChecked) {
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getAdapter();

        if (adapter == null) {
            return;
        }

        final FyiTableRow row = adapter.findRowById(rowId);

        if (row == null) {
            return;
        }

        row.setDisclaimerPending(isChecked);

        if (isChecked && StringUtils.isNullOrEmpty(row.getFyi().getDisclaimerId())) {
            new DisclaimerRequest(
                    BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER,
                    rowId,
                    FyiSubscription.this
            ).execute();
        } else {
            requestDisclaimer(
                    adapter,
                    row.getFyi().getDisclaimerId(),
                    BaseFyiTableModelAdapter.Origin.USER_REQUESTED_DISCLAIMER,
                    rowId
            );
        }
    }

    public void showExtendedHtml(String rowId) {
        final BaseFyiTableModelAdapter adapter = (BaseFyiTableModelAdapter) getTableModel().getAdapter();

        if (adapter == null) {
            return;
        }

        FyiTableRow row = adapter.findRowById(rowId);

        if (row == null) {
            return;
        }

        // Extended HTML that is null or empty is first fetched by ExtendedHtmlRequest; otherwise
        // the stored HTML is shown at once.
        if (StringUtils.isNullOrEmpty(row.getFyi().getExtendedHtml())) {
            new ExtendedHtmlRequest(
                    rowId,
                    FyiSubscription.this
            ).execute();
        } else {
            Bundle args = new Bundle();
            args.putString("extended_html", row.getFyi().getExtendedHtml());
            Activity activity = activity();
            if (activity != null) {
                // Opens dialog id 99 with the HTML under "extended_html" in its arguments; nothing
                // is shown when activity() returns null.
                activity.showDialog(99, args);
            }
        }
    }
}
