package command;

/**
 * Commands waiting for replies. A command leaves the queue once it reports that it is finished.
 */
public final class CommandQueue {

    /** A command that knows when it expects no more replies. */
    public interface Completable {
        boolean isFinished();
    }

    private CommandQueue() {
    }
}
