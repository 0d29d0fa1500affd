package cylerel.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.bulletin.BulletinsMessageHandler;
import cylerel.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

/**
 * Defaults let implementers override only the hooks they need. Toolbar features are on by default,
 * telemetry is off, and the privacy mode of the account chooser is respected.
 */
public interface ActivityFeatures extends FeedbackPolicy {
    /**
     * The default returns no activity, so callers must handle null.
     */
    default Activity getActivityIfSafe() {
        return null;
    };
    View findViewById(int viewId);

    Fragment getFragment();

    Activity getActivity();

    default void storagePermissionsChanged(boolean granted) {}

    default void onResultCancel() {}

    default boolean allowNotificationsOnToolbar() {  return true;  }
    default boolean allowThreeDotMenu() {  return true;  }
    default boolean allowGlobalSearch() {  return true;  }
    default boolean notifiesTelemetry() { return false; }

    BaseSubscription getSubscription();

    default void attachAsDelegateToParent(BaseSubscription parent) {
    }

    boolean onPrepareDialog(int dlgId, Dialog dialog, Bundle args);

    default boolean accountChooserRespectPrivacyMode() { return true; }

    default void beforeThreeDotMenuAction() {}

    default TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) { return null; }

    /** Opens the screen's own search (the title bar's search); false when it has none. */
    default boolean startSearch(android.app.Activity activity) { return false; }

    default void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {}

    /**
     * Called when the bulletins are received to process them in the proper fashion
     * @param bulletins bulletins received
     */
    default boolean onBulletinsUpdated(BulletinsMessageHandler bulletins) {
        return false;
    }

    /** The FYI list or its unread count changed; true when the screen took care of it. */
    default boolean onFyisUpdated() {
        return false;
    }

    /**
     * Get the telemetry app component.
     */
    default TelemetryAppComponent getTelemetryAppComponent() {
        // Empty is returned instead of null, so callers need no null check.
        return TelemetryAppComponent.Empty;
    }

    /**
     * Reconfigures the activity if needed.
     * @param activity activity that can be used to restart the process
     * @param savedState saved state for the reconfiguration phase
     * @return whether the activity should continue to work.
     */
    default boolean reconfigureIfNeeded(FragmentActivity activity, Bundle savedState) {
        // The default true lets the activity continue without reconfiguring.
        return true;
    }

    default String extraDataForPersistent() { return null; }
    default Bundle savedInstanceState() { return null; }

    /**
     * Creates a dialog for the given id; the default implementation returns {@code null}.
     * @param id
     * @param args
     * @param baseActivity
     */
     default Dialog onCreateDialog(int id, Bundle args, Activity baseActivity) {
        // A null dialog means this host creates no dialog for the id.
        return null;
    }
}
