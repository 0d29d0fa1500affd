package control;

/** Told when the session's flags arrive (logoff false) or are cleared on logout (logoff true). */
public interface ControlListener {

    /** A one-shot listener is removed after its first call. */
    default boolean isOneShot() {
        return true;
    }

    void onChange(ControlFlags flags, boolean logoff);
}
