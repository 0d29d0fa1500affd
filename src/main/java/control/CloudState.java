package control;

/**
 * The session's cloud-settings sync: its timer runs while the login waits for the server and is
 * stopped while the user answers a prompt (second factor, competing session, token choice).
 */
public class CloudState {
    private final Timer m_timer = new Timer();

    public Timer getTimer() {
        return m_timer;
    }

    /** Elapsed time that does not count while stopped. */
    public static class Timer {
        private long m_startedAt;
        private long m_elapsed;
        private boolean m_running;

        public synchronized void start() {
            m_elapsed = 0;
            m_startedAt = System.currentTimeMillis();
            m_running = true;
        }

        public synchronized void stop() {
            if (m_running) {
                m_elapsed += System.currentTimeMillis() - m_startedAt;
                m_running = false;
            }
        }

        /** Runs on from where it stopped. */
        public synchronized void restart() {
            if (!m_running) {
                m_startedAt = System.currentTimeMillis();
                m_running = true;
            }
        }

        public synchronized boolean isRunning() {
            return m_running;
        }
    }
}
