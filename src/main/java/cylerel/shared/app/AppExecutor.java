package cylerel.shared.app;

import java.util.concurrent.Executor;

/**
 * Runs work on the app's worker, after the work already queued there (the order of posting is
 * the order of running).
 */
public class AppExecutor implements Executor {

    public static final AppExecutor s_instance = new AppExecutor();

    public static AppExecutor getInstance() {
        return s_instance;
    }

    public static AppExecutor instance() {
        return s_instance;
    }

    @Override
    public void execute(Runnable task) {
        post(task);
    }

    public void post(Runnable task) {
        AppWorker w = AppWorker.getInstance();
        if (w == null || !w.post(task)) {
            BaseTwsPlatform.execute(task);
        }
    }
}
