/*
 * Callback that receives the current GcmAvailability whenever GcmRegistration.notifyListeners
 * runs.
 */
package push.gcm;

import cylerel.shared.gcm.GcmAvailability;

public interface GcmAvailabilityListener {
    void onAvailabilityChanged(GcmAvailability availability);
}
