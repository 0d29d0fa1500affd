package cylerel.shared.app;

/**
 * The server's request that a demo user confirm the e-mail address they gave: the user, the
 * address and where the confirmation stands.
 */
public class UserDemoMailConfirmation {

    public enum State {
        /** No confirmation was asked for. */
        NOT_REQUESTED,
        /** Asked for; the user has not confirmed yet. */
        PENDING,
        CONFIRMED,
        /** The confirmation could not be sent or was refused. */
        FAILED
    }

    public final String userName;
    public final String email;
    public final State state;
    public final String message;

    public UserDemoMailConfirmation(String userName, String email, State state, String message) {
        this.userName = userName;
        this.email = email;
        this.state = state == null ? State.NOT_REQUESTED : state;
        this.message = message;
    }

    public String userName() {
        return userName;
    }

    public String email() {
        return email;
    }

    public State state() {
        return state;
    }

    public String message() {
        return message;
    }
}
