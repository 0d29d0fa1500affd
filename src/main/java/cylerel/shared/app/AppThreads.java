package cylerel.shared.app;

/**
 * Access to the app's threads for code that only needs to hand work over: the worker and the UI
 * thread.
 */
public class AppThreads {

    /** The app's worker (see AppWorker); null once it is destroyed. */
    public static AppWorker worker() {
        return AppWorker.getInstance();
    }

    /** Queues the task on the worker; false when there is no worker. */
    public static boolean postToWorker(Runnable task) {
        AppWorker w = worker();
        return w != null && w.post(task);
    }

    public static void postToUi(Runnable task) {
        BaseTwsPlatform.post(task);
    }
}
