package cylerel.shared.app;

/** Connection-manager settings kept per contract (SharedPersistentStorage's "conman_ssl" store). */
public final class Conman {
    private Conman() {
    }

    /** Whether secure (SSL) connection management is on for the contract. */
    public static class BracketOrderInfo {
        private final boolean enabled;

        public BracketOrderInfo(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
