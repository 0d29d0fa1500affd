package cylerel.shared.app;

import java.util.concurrent.Executor;

/** Executes a task on the background thread (see BackgroundExecutor), off the UI thread. */
public class AppExecutors implements Executor {

    public static final AppExecutors s_instance = new AppExecutors();

    public static AppExecutors instance() {
        return s_instance;
    }

    @Override
    public void execute(Runnable task) {
        BackgroundExecutor.getInstance().execute(task);
    }
}
