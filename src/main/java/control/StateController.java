package control;

/** A piece of session state (connection, session) that is cleared when a new login starts. */
public interface StateController {

    void reset();
}
