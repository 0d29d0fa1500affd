package ibkeymodel;

/**
 * The new password flow's state: the session the password is for and whether it was delivered.
 */
public class IbKeyNewPasswordState {
    public final String sessionId;

    public IbKeyNewPasswordState(String sessionId) {
        this.sessionId = sessionId;
    }
}
