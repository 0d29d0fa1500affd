package cloud;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread the cloud (stored settings and watchlists on the server) work runs on, one task
 * after the other.
 */
public class CloudExecutor implements Executor {

    public static final CloudExecutor s_instance = new CloudExecutor();

    public final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aTws cloud");
        t.setDaemon(true);
        return t;
    });

    public static CloudExecutor getInstance() {
        return s_instance;
    }

    @Override
    public void execute(Runnable task) {
        m_executor.execute(task);
    }
}
