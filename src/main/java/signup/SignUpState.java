package signup;

/**
 * The sign-up in progress: the key the sign-up flow returned, kept until the login it allows has
 * been validated. Null when no sign-up is pending.
 */
public final class SignUpState {
    public static volatile String pendingKey;

    private SignUpState() {
    }
}
