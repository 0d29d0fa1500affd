/*
 * Abstract table model that holds a portfolio host and a queue of tasks waiting for a controller.
 * runWhenAttached runs a task at once when a controller is present and the caller is on the UI
 * thread. Otherwise it wraps the task, queues the wrapper and posts it. A wrapper runs its task
 * only while a controller exists, and only if it can still remove itself from the queue. setModel
 * reposts every queued wrapper once a controller arrives, and onDestroy empties the queue. Other
 * methods forward status and reload requests to the controller and do nothing when none is
 * attached.
 */
package cylerel.activity.portfolio;

import cylerel.shared.ui.table.TableBase;
import cylerel.shared.ui.table.TableController;

import java.util.concurrent.ConcurrentLinkedQueue;

import tablemodel.TableLifecycle;

import threading.ThreadUtils;

import uportfolio.PortfolioSorting;

public abstract class PortfolioTableBase extends TableBase implements TableLifecycle {
    public PortfolioHost portfolioSubscription;
    /**
     * Concurrent queue, since tasks may be queued from any thread and drained on the posting
     * thread.
     */
    public final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    public PortfolioTableBase(PortfolioTableAdapter portfolioTableAdapter) {
        super(portfolioTableAdapter);
    }

    @Override
    public void onDestroy() {
        // Clearing first means any wrapper already posted finds itself gone and logs instead of
        // running.
        this.pendingTasks.clear();
        super.onDestroy();
    }

    @Override
    public void setModel(TableController tableController) {
        super.setModel(tableController);
        if (tableController != null) {
            // Reposts every queued wrapper; repeated posts of one wrapper are harmless because
            // only the post that removes it from the queue runs the task.
            for (Runnable runnable : this.pendingTasks) {
                postTask(runnable);
            }
        }
    }

    public void cancelSubscription() {
        // Acts only when a host is set, and then calls the host's refreshOptions.
        PortfolioHost portfolioHost = this.portfolioSubscription;
        if (portfolioHost != null) {
            portfolioHost.refreshOptions();
        }
    }

    public void setStatus(String columnKey, int value) {
        TableController tableController = getController();
        if (tableController != null) {
            tableController.updateField(columnKey, value);
        }
    }

    public void clearStatus() {
        TableController tableController = getController();
        if (tableController != null) {
            tableController.clearCache();
        }
    }

    public abstract boolean applySorting(PortfolioSorting portfolioSorting, boolean descending, boolean abs, boolean noDelay);

    public void setSubscription(PortfolioHost portfolioHost) {
        this.portfolioSubscription = portfolioHost;
    }

    @Override
    public void reloadData() {
        // The controller must be a PortfolioTableAdapter. The sort state is refreshed before the
        // refresh helper is reset.
        PortfolioTableAdapter portfolioTableAdapter = (PortfolioTableAdapter) getController();
        if (portfolioTableAdapter != null) {
            portfolioTableAdapter.refreshSortState(false);
            portfolioTableAdapter.getRefreshHelper().reset();
        }
    }

    @Override
    public void runWhenAttached(Runnable runnable) {
        if (getController() != null && ThreadUtils.isOnUiThread()) {
            runnable.run();
            return;
        }
        // Queued until a controller is attached; runs at most once
        Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                // With no controller the wrapper does nothing and stays queued until setModel
                // reposts it. If removal fails, the queue was cleared or another post already ran
                // it, so it only logs.
                if (PortfolioTableBase.this.getController() != null) {
                    if (PortfolioTableBase.this.pendingTasks.remove(this)) {
                        runnable.run();
                    } else {
                        PortfolioTableBase.this.getLogSink()
                                .log("Queued task wrapper. Ignored to process task since already destroyed:"
                                + String.valueOf(runnable));
                    }
                }
            }
        };
        // Added before posting, so the wrapper is already in the queue when it first runs.
        this.pendingTasks.add(wrapper);
        postTask(wrapper);
    }
}
