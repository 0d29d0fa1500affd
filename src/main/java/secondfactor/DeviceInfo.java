package secondfactor;

import android.content.Context;

/**
 * The device facts second factor features depend on, handed to ControlFlags.isDdEnabled (which
 * reads none of them).
 */
public class DeviceInfo {

    public DeviceInfo(Context context) {
    }
}
