package login;

/**
 * Told when the login status changes: logged in read-only or with full access, and whether the
 * change should be announced to the screens.
 */
public interface LoginListener {
    default void onLoginStatus(boolean readOnly, boolean notify) {
    }
}
