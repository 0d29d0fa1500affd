package secondfactor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The device facts second factor features depend on: the model, the Android version and whether
 * the device has a secure lock screen feature (fingerprint).
 */
public class DeviceInfo {
    public final String model;
    public final int sdkInt;
    public final boolean hasFingerprint;

    public DeviceInfo(Context context) {
        model = Build.MODEL;
        sdkInt = Build.VERSION.SDK_INT;
        hasFingerprint = context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
