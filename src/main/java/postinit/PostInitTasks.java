package postinit;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Work that waits until the platform finished its start (TwsPlatform.postInit). Features add a
 * task with add(); run() runs the queued tasks once; a task added later runs at once.
 */
public final class PostInitTasks {
    private static final List<Runnable> s_tasks = new ArrayList<>();
    private static boolean s_ran;

    private PostInitTasks() {
    }

    public static void add(Runnable task) {
        boolean now;
        synchronized (PostInitTasks.class) {
            now = s_ran;
            if (!now) {
                s_tasks.add(task);
            }
        }
        if (now) {
            runSafely(task);
        }
    }

    public static void run() {
        List<Runnable> tasks;
        synchronized (PostInitTasks.class) {
            s_ran = true;
            tasks = new ArrayList<>(s_tasks);
            s_tasks.clear();
        }
        for (Runnable task : tasks) {
            runSafely(task);
        }
    }

    private static void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Log.e("aTws", "Post-init task failed", e);
        }
    }
}
