package res;

/** Texts of buttons that every dialog shares (the platform's own strings). */
public final class StringsStateless {
    public static final int ok = android.R.string.ok;
    public static final int cancel = android.R.string.cancel;

    private StringsStateless() {
    }
}
