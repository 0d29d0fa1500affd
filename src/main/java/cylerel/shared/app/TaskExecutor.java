package cylerel.shared.app;

import java.util.concurrent.Executor;

/** Executes tasks on the app's worker; null when the worker is gone. */
public class TaskExecutor implements Executor {

    public final AppWorker m_worker;

    public TaskExecutor(AppWorker worker) {
        m_worker = worker;
    }

    public static TaskExecutor instance() {
        AppWorker w = AppWorker.getInstance();
        return w != null ? new TaskExecutor(w) : null;
    }

    @Override
    public void execute(Runnable task) {
        m_worker.post(task);
    }
}
