package cylerel.shared.app;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import utils.WorkerHandle;
import utils.WorkerInfo;

/**
 * A thread with a queue: tasks posted to it run one after the other on that thread. The app's
 * model work runs on one such thread, the AppWorker; current() is that worker while it runs.
 */
public class WorkerThread implements WorkerInfo, WorkerHandle {

    public final HandlerThread m_thread;
    public final Handler m_handler;
    public volatile boolean m_quit;

    public WorkerThread(String name) {
        m_thread = new HandlerThread(name);
        m_thread.start();
        m_handler = new Handler(m_thread.getLooper());
    }

    /** The app's worker, or null when it is not running. */
    public static WorkerThread current() {
        return AppWorker.peekInstance();
    }

    @Override
    public boolean isCurrentThread() {
        return Looper.myLooper() == m_thread.getLooper();
    }

    /** Queues the task; false when the worker has quit. */
    public boolean post(Runnable task) {
        if (m_quit) {
            Log.w("aTws", m_thread.getName() + " has quit; task dropped: " + task);
            return false;
        }
        return m_handler.post(task);
    }

    public boolean postDelayed(Runnable task, long delayMs) {
        return !m_quit && m_handler.postDelayed(task, delayMs);
    }

    public void quit() {
        m_quit = true;
        m_thread.quitSafely();
    }
}
