package cylerel.shared.app;

import java.util.concurrent.Executor;

/** Runs a task on the background thread (see BackgroundExecutor). */
public class BackgroundRunner implements Executor {

    public static final BackgroundRunner instance = new BackgroundRunner();

    @Override
    public void execute(Runnable task) {
        BackgroundExecutor.getInstance().execute(task);
    }
}
