package cylerel.shared.app;

/** Defers a task to the app's worker, to run after what is queued there now. */
public class TaskScheduler {

    public static void schedule(Runnable task) {
        AppExecutor.getInstance().post(task);
    }

    public static void schedule(Runnable task, long delayMs) {
        AppWorker w = AppWorker.getInstance();
        if (w == null || !w.postDelayed(task, delayMs)) {
            BaseTwsPlatform.execute(task);
        }
    }
}
