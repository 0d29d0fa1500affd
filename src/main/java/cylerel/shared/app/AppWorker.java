package cylerel.shared.app;

/**
 * The app's worker thread: the subscriptions' state changes, login steps and model work run on
 * it, one task after the other. It starts on first use and is gone after destroy() (getInstance
 * then answers null until it is started again).
 */
public class AppWorker extends WorkerThread {

    public static volatile AppWorker s_instance;
    public static volatile boolean s_destroyed;

    public AppWorker() {
        super("aTws worker");
    }

    /** The worker; started on first use. Null once destroyed. */
    public static AppWorker getInstance() {
        AppWorker w = s_instance;
        if (w == null && !s_destroyed) {
            synchronized (AppWorker.class) {
                if (s_instance == null && !s_destroyed) {
                    s_instance = new AppWorker();
                }
                w = s_instance;
            }
        }
        return w;
    }

    public static AppWorker instance() {
        return getInstance();
    }

    /** The worker if it runs, without starting it. */
    public static AppWorker peekInstance() {
        return s_instance;
    }

    /** (Re)starts the worker, e.g. when the platform starts again after a shutdown. */
    public static synchronized AppWorker start() {
        s_destroyed = false;
        return getInstance();
    }

    /** Stops the worker; tasks already queued still run. */
    public static synchronized void destroy() {
        s_destroyed = true;
        AppWorker w = s_instance;
        s_instance = null;
        if (w != null) {
            w.quit();
        }
    }

    public void postTask(Runnable task) {
        post(task);
    }
}
