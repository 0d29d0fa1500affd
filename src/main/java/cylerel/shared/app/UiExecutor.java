package cylerel.shared.app;

import java.util.concurrent.Executor;

/** Posts tasks to the UI thread; they run after the current one. */
public class UiExecutor implements Executor {

    public static final UiExecutor s_instance = new UiExecutor();

    public static UiExecutor instance() {
        return s_instance;
    }

    public void post(Runnable task) {
        BaseTwsPlatform.post(task);
    }

    @Override
    public void execute(Runnable task) {
        post(task);
    }
}
