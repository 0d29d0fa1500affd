package control;

/** Told when a session the user started elsewhere is waiting to be taken over. */
public interface PendingSessionHandler {
}
