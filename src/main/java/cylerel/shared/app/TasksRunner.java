package cylerel.shared.app;

/** Runs tasks one after the other on the app's worker. Null when the worker is gone. */
public class TasksRunner {

    public final AppWorker m_worker;

    public TasksRunner(AppWorker worker) {
        m_worker = worker;
    }

    public static TasksRunner getInstance() {
        AppWorker w = AppWorker.getInstance();
        return w != null ? new TasksRunner(w) : null;
    }

    public boolean runTask(Runnable task) {
        return m_worker.post(task);
    }
}
