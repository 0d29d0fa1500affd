package control;

/** Told when a stored preference changes or is removed. */
public interface PreferenceListener {

    /** True when the listener must be called on the main thread. */
    boolean isOnUi();

    void onChanged(String key, Object value);

    void onRemoved(String key);
}
