package login;

/**
 * Told when the session's access changed: readOnly is the new state, fromServer whether the
 * server switched it (rather than the user asking).
 */
public interface AuthSwitchListener {
    void onAuthSwitch(boolean readOnly, boolean fromServer);
}
