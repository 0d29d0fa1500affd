package control;

/** Told when the session state changes (enabled: read-write). */
public interface FlagListener {
    void onFlagChanged(ControlFlags flags, boolean enabled);
}
