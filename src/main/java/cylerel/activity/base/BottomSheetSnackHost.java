/*
 * Contract for hosts that show async toasts as bottom sheets or link snackbars; by default every
 * bottom sheet is allowed.
 */
package cylerel.activity.base;

import android.util.Pair;

import toast.AsyncToast;

public interface BottomSheetSnackHost {

    default boolean allowToShowBottomSheet(AsyncToast data) {
        return true;
    }

    void showBottomSheet(AsyncToast data);

    void showSnackBar(String message, String linkUri, Pair extra);
}
