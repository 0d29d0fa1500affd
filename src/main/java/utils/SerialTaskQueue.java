/*
 * Queues UiConditionParam tasks so at most one is marked running at a time: add() links each task
 * to this queue and pends it, onDone() frees the running slot, and startNext() takes the head and
 * executes it.
 */
package utils;

import java.util.ArrayDeque;

/** Runs tasks one after the other: the next starts when the running one has proceeded. */
public class SerialTaskQueue {

    private final ArrayDeque<UiConditionParam> m_pending = new ArrayDeque<>();
    private UiConditionParam m_running;

    public void add(UiConditionParam task) {
        synchronized (this) {
            task.queue = this;
            m_pending.add(task);
            if (m_running != null) {
                return;
            }
        }
        startNext();
    }

    /** Drops the tasks that have not started. */
    public synchronized void clear() {
        m_pending.clear();
    }

    public synchronized boolean isIdle() {
        return m_running == null && m_pending.isEmpty();
    }

    void onDone(UiConditionParam task) {
        synchronized (this) {
            // An onDone from a task that is not the running one leaves the slot alone but still
            // tries to start the next task.
            if (m_running == task) {
                m_running = null;
            }
        }
        startNext();
    }

    private void startNext() {
        UiConditionParam next;
        synchronized (this) {
            if (m_running != null || m_pending.isEmpty()) {
                return;
            }
            next = m_pending.poll();
            m_running = next;
        }
        // Called outside the lock, so other threads can add, clear or check isIdle while the task
        // executes.
        next.execute();
    }
}
