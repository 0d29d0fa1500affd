package scannercore;

import control.ControlFlags;

/** Whether market scanners are in use: the "scanners" flag (the login announces the feature by it). */
public final class ScannerFeatures {
    private ScannerFeatures() {
    }

    public static boolean isEnabled() {
        return ControlFlags.scanners.value(true);
    }
}
