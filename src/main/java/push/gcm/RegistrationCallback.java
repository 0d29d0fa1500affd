/*
 * Receives a registration id, with a flag saying whether to store it, or an error message.
 */
package push.gcm;

public interface RegistrationCallback {
    void onRegistered(String registrationId, boolean persist);
    void onError(String message);
}
