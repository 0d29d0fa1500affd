/*
 * Abstracts the screen that owns a table so the same table code runs under an ActivityFeatures
 * fragment or a plain Activity. Each host provides view lookup, a way to post work to the UI
 * thread and access to the activity. runOnUiThread returns whether the runnable was handed to an
 * activity, so a false result means it will not run.
 */
package cylerel.shared.ui.table;

import android.app.Activity;
import android.view.View;

import cylerel.activity.base.ActivityFeatures;

public interface TableHost {
    View findViewById(int id);
    boolean runOnUiThread(Runnable runnable);
    Activity activity();

    /**
     * Fragment-backed host; the activity is fetched anew on every call, so it reflects the
     * fragment's current attachment.
     */
    class FragmentHost implements TableHost {
        public final ActivityFeatures fragment;

        public FragmentHost(ActivityFeatures fragment) {
            this.fragment = fragment;
        }

        @Override
        public Activity activity() {
            return fragment.getActivity();
        }

        @Override
        public View findViewById(int id) {
            return fragment.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            // Any exception while posting is logged and reported as false, so callers never see it
            // thrown.
            try {
                Activity activity = activity();
                if (activity != null) {
                    activity.runOnUiThread(runnable);
                    return true;
                }
                // Without an activity the runnable is dropped and false is returned.
                return false;
            } catch (Exception e) {
                utils.LogUtils.logError("error: " + e);
                return false;
            }
        }
    }

    /**
     * Activity-backed host holding one fixed activity reference.
     */
    class ActivityHost implements TableHost {
        public final Activity activity;

        public ActivityHost(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity activity() {
            return activity;
        }

        @Override
        public View findViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            // There is no null check here, so this host always reports true and the activity
            // passed in must be non-null.
            activity.runOnUiThread(runnable);
            return true;
        }
    }
}
