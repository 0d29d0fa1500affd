package cylerel.shared.app;

/**
 * Facts about where the app runs. The Android key store is not used where it cannot work (e.g.
 * the JVM test environment, which has no AndroidKeyStore provider).
 */
public class AppEnvironment {

    public static volatile Boolean s_keyStoreDisabled;

    public static boolean isKeyStoreDisabled() {
        Boolean disabled = s_keyStoreDisabled;
        if (disabled == null) {
            disabled = java.security.Security.getProvider("AndroidKeyStore") == null;
            s_keyStoreDisabled = disabled;
        }
        return disabled;
    }
}
