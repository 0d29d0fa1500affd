package utils;

/**
 * A task of a SerialTaskQueue. execute() starts it; it ends by calling proceed(), which runs
 * perform() and lets the queue start the next task (execute may finish later, e.g. after a
 * connection closed).
 */
public abstract class UiConditionParam {

    SerialTaskQueue queue;

    /** Starts the task; must lead to proceed() once. */
    public abstract void execute();

    /** The task's work proper, run by proceed(). */
    public abstract void perform();

    public final void proceed() {
        try {
            perform();
        } finally {
            SerialTaskQueue q = queue;
            queue = null;
            if (q != null) {
                q.onDone(this);
            }
        }
    }
}
