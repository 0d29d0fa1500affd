package cylerel.shared.bulletin;

/**
 * Holds the bulletins received from the server and moves through them. (First cut by 04 so
 * ActivityFeatures can name it; 12-fyi owns and extends this class.)
 */
public class BulletinsMessageHandler {

    /** Moves through the received bulletins. */
    public enum Action {
        NEXT,
        PREVIOUS
    }
}
