package control;

import utils.DeviceUtils2;

/**
 * Debug features a tester can switch on (DeviceUtils2 flags, off by default).
 */
public final class AllowedFeatures {
    /** The order preview shows a sample EU cost report instead of the server's (OrderBaseActivity). */
    public static final DeviceUtils2.Flag s_euCostReportSimulation = new DeviceUtils2.Flag("EU cost report simulation");

    private AllowedFeatures() {
    }
}
