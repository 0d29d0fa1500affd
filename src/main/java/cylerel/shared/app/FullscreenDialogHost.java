/*
 * Callback interface through which a caller asks its host to display a full-screen AppCompat
 * dialog fragment.
 */
package cylerel.shared.app;

import androidx.appcompat.app.AppCompatDialogFragment;

public interface FullscreenDialogHost {
    void showFullscreenDialog(AppCompatDialogFragment dialog);
}
