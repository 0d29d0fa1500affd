/*
 * Builds a bottom sheet dialog fragment from a caller-supplied argument Bundle.
 */
package app.broker;

import android.os.Bundle;

import cylerel.shared.ui.TwsBottomSheetDialogFragment;

public interface BottomSheetFactory {
    TwsBottomSheetDialogFragment create(Bundle args);
}
