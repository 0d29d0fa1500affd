package cylerel.shared.app;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for slow work that must not hold up the worker or the UI (writing the
 * stored settings): tasks run one after the other, in the order given.
 */
public class BackgroundExecutor implements Executor {

    public static final BackgroundExecutor s_instance = new BackgroundExecutor();

    public final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aTws background");
        t.setDaemon(true);
        return t;
    });

    public static BackgroundExecutor getInstance() {
        return s_instance;
    }

    public static BackgroundExecutor instance() {
        return s_instance;
    }

    @Override
    public void execute(Runnable task) {
        m_executor.execute(task);
    }
}
