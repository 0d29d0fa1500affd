package scheduler;

/**
 * What the UI scheduler runs its work through: whether it may run now and where work is posted.
 */
public interface UiSchedulerHost {
    boolean isReady();

    boolean isEnabled();

    void post(Runnable r);
}
