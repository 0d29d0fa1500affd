package cylerel.shared.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the storage permission files are saved with (cost reports, statements). The answer
 * comes back to the activity's onRequestPermissionsResult (BaseActivity.onStoragePermissionsChanged).
 */
public class StoragePermissionHelper {
    public static final int REQUEST_CODE = 7301;

    /**
     * True when the permission is missing and was just requested (the caller waits for the
     * answer); false when it is already granted (or not needed on this Android version).
     */
    public static boolean requestIfMissing(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        return true;
    }

    public static boolean requestPermissionIfMissing(Activity activity) {
        return requestIfMissing(activity);
    }
}
