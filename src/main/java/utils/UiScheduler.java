package utils;

import java.util.ArrayDeque;

import scheduler.UiSchedulerHost;

/**
 * Runs work on the UI through the installed host. While paused (app in the background), before a
 * host is installed or while the host is not ready, work waits and runs, in order, on resume.
 * After destroy() nothing runs until a host is installed again.
 */
public final class UiScheduler {

    private static final UiScheduler INSTANCE = new UiScheduler();

    private UiSchedulerHost m_host;
    private boolean m_paused;
    private final ArrayDeque<Runnable> m_pending = new ArrayDeque<>();

    private UiScheduler() {
    }

    public static UiScheduler instance() {
        return INSTANCE;
    }

    public static void install(UiSchedulerHost host) {
        synchronized (INSTANCE) {
            INSTANCE.m_host = host;
        }
        INSTANCE.drain();
    }

    public static void pause() {
        synchronized (INSTANCE) {
            INSTANCE.m_paused = true;
        }
    }

    public static void resume() {
        synchronized (INSTANCE) {
            INSTANCE.m_paused = false;
        }
        INSTANCE.drain();
    }

    /** Drops the host and the waiting work. */
    public static void destroy() {
        synchronized (INSTANCE) {
            INSTANCE.m_host = null;
            INSTANCE.m_pending.clear();
        }
    }

    public void post(Runnable r) {
        synchronized (this) {
            m_pending.add(r);
        }
        drain();
    }

    private void drain() {
        while (true) {
            Runnable r;
            UiSchedulerHost host;
            synchronized (this) {
                host = m_host;
                if (m_paused || host == null || !host.isEnabled() || !host.isReady() || m_pending.isEmpty()) {
                    return;
                }
                r = m_pending.poll();
            }
            host.post(r);
        }
    }
}
