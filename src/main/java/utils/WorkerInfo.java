package utils;

/** A worker thread as seen by code that must know whether it runs on it. */
public interface WorkerInfo {

    boolean isCurrentThread();
}
