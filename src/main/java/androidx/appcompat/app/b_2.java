package androidx.appcompat.app;

/**
 * A helper of the app's code under an obfuscated name (no AppCompat class): callers (IntroList,
 * FeedbackHelper, OneCancelsAnotherController) hand it a value they then rely on being present.
 */
public final class b_2 {
    private b_2() {
    }

    /** Checks that the value is there (throws NullPointerException when it is null). */
    public static void a(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
