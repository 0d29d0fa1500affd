package v5;

/**
 * What the enable-user-by-session-id flow works on: the session id from the link or QR code.
 */
public class IbKeySIdData {
    public final String sessionId;

    public IbKeySIdData(String sessionId) {
        this.sessionId = sessionId;
    }
}
