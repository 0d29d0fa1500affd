package cylerel.shared.ui.component;

/**
 * Switches for performance measurements of the UI (table update timers); off unless a debug
 * setting turns them on.
 */
public final class PerfFlags {

    public static volatile boolean enabled;

    private PerfFlags() {
    }
}
