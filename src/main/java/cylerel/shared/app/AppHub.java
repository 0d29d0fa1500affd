package cylerel.shared.app;

/** Takes tasks for the app's worker (the thread the subscriptions' states change on). */
public class AppHub {

    public static final AppHub s_instance = new AppHub();

    public static AppHub getInstance() {
        return s_instance;
    }

    /** Queues the task on the worker. */
    public void register(Runnable task) {
        AppExecutor.getInstance().post(task);
    }
}
