/*
 * Runs posted events in order, either on a daemon worker thread or on the caller's thread via
 * processPending(). The deque is guarded by the queue lock, and every event runs under the process
 * lock, so two events never run at the same time. The worker holds only one lock at a time: it
 * takes an event under the queue lock, releases it, then runs the event under the process lock.
 */
package utils;

import java.util.ArrayDeque;

/**
 * A named worker thread that runs posted events in order. processPending() runs the waiting
 * events on the caller's thread (callers hold queueLock() then processLock()).
 */
public abstract class QueueThread implements Runnable {

    private final String m_name;
    private final Object m_queueLock = new Object();
    private final Object m_processLock = new Object();
    /**
     * Read and changed only while holding m_queueLock.
     */
    private final ArrayDeque<Runnable> m_queue = new ArrayDeque<>();
    private Thread m_thread;
    private volatile boolean m_running;

    public QueueThread(String name) {
        m_name = name;
    }

    public final Object queueLock() {
        return m_queueLock;
    }

    public final Object processLock() {
        return m_processLock;
    }

    public void startThread() {
        synchronized (m_queueLock) {
            if (m_running) {
                return;
            }
            m_running = true;
            m_thread = new Thread(this, m_name);
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    /** Stops the thread after the events already queued have run. */
    public void stopThread() {
        synchronized (m_queueLock) {
            m_running = false;
            // Wakes the worker so its wait loop sees m_running is false.
            m_queueLock.notifyAll();
        }
    }

    public boolean isRunning() {
        return m_running;
    }

    public void post(Runnable event) {
        synchronized (m_queueLock) {
            m_queue.add(event);
            m_queueLock.notifyAll();
        }
    }

    /** Runs every queued event now, on this thread. */
    public void processPending() {
        synchronized (m_queueLock) {
            // While this drains the queue, other threads block in post(); an event that posts from
            // this thread is drained in the same loop.
            synchronized (m_processLock) {
                Runnable r;
                while ((r = m_queue.poll()) != null) {
                    runEvent(r);
                }
            }
        }
    }

    private void runEvent(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            android.util.Log.e(core.Logger.LOG_TAG, m_name + ": event failed", e);
        }
    }

    @Override
    public void run() {
        while (true) {
            Runnable r;
            synchronized (m_queueLock) {
                // The loop rechecks after spurious wakeups.
                while (m_queue.isEmpty() && m_running) {
                    try {
                        m_queueLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // The queue can only be empty here after stopThread(), so the thread ends once the
                // queue is drained.
                if (m_queue.isEmpty()) {
                    return;
                }
                r = m_queue.poll();
            }
            // The queue lock is already released, so post() is not blocked while the event runs.
            synchronized (m_processLock) {
                runEvent(r);
            }
        }
    }
}
