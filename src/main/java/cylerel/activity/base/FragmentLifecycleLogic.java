package cylerel.activity.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.login.AccountSubscriptionKeys;

import cylerel.shared.activity.base.ActivityState;
import cylerel.shared.activity.base.BaseSubscription;

/**
 * Drives the subscription of a fragment (any ActivityFeatures, e.g. a bottom sheet) through the
 * fragment's lifecycle: attached to it when the fragment attaches, subscribed while it is resumed
 * (the "workflow"), unsubscribed when it pauses and released when the fragment goes for good.
 * The fragment calls the matching method from each of its callbacks.
 */
public class FragmentLifecycleLogic {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    public final ActivityFeatures owner;
    public final ActivityState m_state = new ActivityState(null);
    public boolean m_workflowRunning;
    public boolean m_destroyed;

    public FragmentLifecycleLogic(ActivityFeatures owner) {
        this.owner = owner;
    }

    // ---- static helpers

    /** A dialog/fragment may be shown through the manager now (it exists and has not saved its state). */
    public static boolean isSafeToShow(FragmentManager manager) {
        return manager != null && !manager.isDestroyed() && !manager.isStateSaved();
    }

    public static boolean isAlive(FragmentManager manager) {
        return manager != null && !manager.isDestroyed();
    }

    /** The fragment's activity while it may be used: the fragment is added and the activity not finishing. */
    public static FragmentActivity getActivitySafely(Fragment fragment) {
        FragmentActivity a = fragment != null ? fragment.getActivity() : null;
        return a != null && fragment.isAdded() && !a.isFinishing() && !a.isDestroyed() ? a : null;
    }

    // ---- state

    public Fragment fragment() {
        return owner.getFragment();
    }

    public BaseSubscription subscription() {
        return owner.getSubscription();
    }

    public ActivityState states() {
        return m_state;
    }

    public FragmentActivity activityIfSafe() {
        if (m_state.isSaveInstance()) {
            return null;
        }
        return getActivitySafely(fragment());
    }

    public FragmentActivity getActivityIfSafe() {
        return activityIfSafe();
    }

    /** Runs the task on the UI thread while the activity may be used; false when it was dropped. */
    public boolean runOnUiThread(Runnable task) {
        Activity a = getActivitySafely(fragment());
        if (a == null) {
            return false;
        }
        a.runOnUiThread(task);
        return true;
    }

    /** The fragment's result is OK when it closes (fragments showing a confirmation say true). */
    public boolean onResultOk() {
        return false;
    }

    // ---- lifecycle

    public void onAttach() {
        BaseSubscription s = subscription();
        if (s != null) {
            s.attachFragment(owner);
        }
    }

    public void attach() {
        onAttach();
    }

    public void onResume() {
        m_state.onResumed();
        runWorkflow();
    }

    public void resume() {
        onResume();
    }

    /** Binds and subscribes the subscription (by default on every resume). */
    public void runWorkflow() {
        BaseSubscription s = subscription();
        if (s != null && !m_workflowRunning) {
            m_workflowRunning = true;
            s.resumeFragment(owner);
        }
    }

    /** Runs the workflow a subclass held back in runWorkflow. */
    public void runPostponedWorkflow() {
        runWorkflow();
    }

    public void onPause() {
        m_state.onPaused();
        BaseSubscription s = subscription();
        if (s != null && m_workflowRunning) {
            s.pauseFragment(owner);
        }
        m_workflowRunning = false;
    }

    public void pause() {
        onPause();
    }

    public void onStop() {
        m_state.onStopped();
    }

    public void stop() {
        onStop();
    }

    public void onSaveInstanceState() {
        m_state.onSaveInstance();
    }

    public void onSaveState() {
        onSaveInstanceState();
    }

    public void saveState() {
        onSaveInstanceState();
    }

    public void onDestroyView() {
        if (m_workflowRunning) {
            onPause();
        }
    }

    public void destroyView() {
        onDestroyView();
    }

    /** The fragment is destroyed: the subscription is released when the fragment is gone for good. */
    public void onDestroy() {
        if (m_destroyed) {
            return;
        }
        m_destroyed = true;
        Fragment f = fragment();
        FragmentActivity a = f.getActivity();
        boolean forGood = f.isRemoving() || (a != null && a.isFinishing());
        BaseSubscription s = subscription();
        if (s != null) {
            boolean release = forGood && s.getSurvivalLevel() != BaseSubscription.SurvivalLevel.KEEP_FOREVER
                    && s != BaseSubscription.EMPTY;
            s.detachFragment(owner, release);
            if (release) {
                AccountSubscriptionKeys.release(s);
            }
        }
        m_state.onDestroyed();
    }

    // ---- the same, for code that drives a subscription through this logic

    public void subscribe() {
        runWorkflow();
    }

    public void unsubscribe() {
        onPause();
    }

    public void release() {
        onDestroy();
    }
}
