package threading;

/**
 * Runs work once the UI thread can take it: at once when already on it, otherwise posted.
 */
public interface ThreadRunner {
    void runWhenReady(Runnable run);
}
