package utils;

/** A handle on an app worker thread. */
public interface WorkerHandle {

    boolean isCurrentThread();
}
