package cylerel.shared.ui.table;

import android.os.Handler;
import android.os.Looper;

import core.Logger;

import util.LogSink;

/**
 * The data side of a table (a TableModel: rows, plus sorting, subscription state). The adapter that shows it is its
 * controller: it is attached with setModel(adapter) and detached with setModel(null). Tasks are
 * posted to the UI thread.
 */
public abstract class TableBase extends TableModel {
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /** The adapter the data was made for. */
    private final TableController m_owner;
    private volatile TableController m_controller;
    private final LogSink m_logSink = new Logger(getClass().getSimpleName());

    public TableBase(TableController owner) {
        m_owner = owner;
    }

    /** Attaches the controller that shows the data (null detaches it). */
    public void setModel(TableController controller) {
        m_controller = controller;
    }

    /** The attached controller, null while detached. */
    public TableController getController() {
        return m_controller;
    }

    /** Runs the task on the UI thread. */
    public void postTask(Runnable task) {
        UI_HANDLER.post(task);
    }

    public LogSink getLogSink() {
        return m_logSink;
    }

    /** Detaches the controller. */
    public void onDestroy() {
        m_controller = null;
    }
}
