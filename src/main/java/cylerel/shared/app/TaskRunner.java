package cylerel.shared.app;

import java.util.concurrent.Executor;

/** Runs a task off the calling thread, on the app's worker. Null when the worker is gone. */
public class TaskRunner implements Executor {

    public final AppWorker m_worker;

    public TaskRunner(AppWorker worker) {
        m_worker = worker;
    }

    public static TaskRunner getInstance() {
        AppWorker w = AppWorker.getInstance();
        return w != null ? new TaskRunner(w) : null;
    }

    @Override
    public void execute(Runnable task) {
        m_worker.post(task);
    }
}
