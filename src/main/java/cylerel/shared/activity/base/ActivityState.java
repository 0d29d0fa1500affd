/*
 * Tracks a screen's lifecycle as bits in one long, with one bit per state. Each lifecycle callback
 * method sets and clears a fixed group of bits, and the query methods test single bits. setFlag
 * and clearFlag are synchronized so that two transitions running at once cannot lose each other's
 * read-modify-write. flags is volatile, so hasFlag sees the latest value without taking the lock.
 */
package cylerel.shared.activity.base;

import android.app.Activity;
import android.util.Log;

/**
 * The lifecycle state of a screen as a set of flags, kept by the screen as it goes through its
 * callbacks, so code holding the screen can ask whether it is created, visible, paused, in saved
 * state or destroyed before touching it.
 */
public class ActivityState {
    /**
     * Each mask holds exactly one distinct bit, so masks can be combined with | and cleared
     * together in a single clearFlag call.
     */
    public static final long createdBit = 1;
    public static final long pausedBit = 1 << 1;
    public static final long visibleBit = 1 << 2;
    public static final long saveInstanceBit = 1 << 3;
    public static final long destroyedBit = 1 << 4;
    public static final long finishedBit = 1 << 5;
    // 1 << 6 is FragmentStateMask.attachedBit
    public static final long checkedBit = 1 << 7;
    public static final long stoppedBit = 1 << 8;
    public static final long inProgressBit = 1 << 9;

    public final Activity activity;
    public volatile long flags;

    public ActivityState(Activity activity) {
        this.activity = activity;
    }

    public boolean hasFlag(long bit) {
        return (flags & bit) != 0;
    }

    public synchronized void setFlag(long bit) {
        flags |= bit;
    }

    public synchronized void clearFlag(long bit) {
        flags &= ~bit;
    }

    public void logStateChange(String state) {
        Log.d("aTws", "ActivityState. New state for " + activity + " is:" + state + ". States: " + this);
    }

    // ---- transitions, called by the screen

    public void onCreated() {
        setFlag(createdBit);
        // Clearing destroyed and save-instance here lets a recreated screen drop stale bits left
        // over from its previous life.
        clearFlag(destroyedBit | saveInstanceBit);
        logStateChange("Created");
    }

    public void onStarted() {
        clearFlag(stoppedBit | saveInstanceBit);
        logStateChange("Started");
    }

    public void onResumed() {
        // For example, after onCreated and then onResumed, flags is 1|4 = 5 and toString gives
        // "created visible ".
        clearFlag(pausedBit | stoppedBit | saveInstanceBit);
        setFlag(visibleBit);
        logStateChange("Resumed");
    }

    public void onPaused() {
        // Pausing from flags 5 gives 1|2 = 3: visible is dropped and paused is added.
        setFlag(pausedBit);
        clearFlag(visibleBit);
        logStateChange("Paused");
    }

    public void onStopped() {
        setFlag(stoppedBit);
        logStateChange("Stopped");
    }

    public void onSaveInstance() {
        setFlag(saveInstanceBit);
        logStateChange("SaveInstance");
    }

    public void onDestroyed() {
        setFlag(destroyedBit);
        // Paused is left set, so a destroyed screen that was paused first reports both states.
        clearFlag(visibleBit);
        logStateChange("Destroyed");
    }

    public void onFinished() {
        setFlag(finishedBit);
        logStateChange("Finished");
    }

    public void setInProgress(boolean inProgress) {
        if (inProgress) {
            setFlag(inProgressBit);
        } else {
            clearFlag(inProgressBit);
        }
    }

    // ---- queries

    public boolean isCreated() {
        return hasFlag(createdBit);
    }

    public boolean isPaused() {
        return hasFlag(pausedBit);
    }

    public boolean isVisible() {
        return hasFlag(visibleBit);
    }

    public boolean isResumed() {
        // Resumed is not tracked separately; it is the same as the visible bit.
        return isVisible();
    }

    public boolean isStopped() {
        return hasFlag(stoppedBit);
    }

    public boolean isSaveInstance() {
        return hasFlag(saveInstanceBit);
    }

    public boolean isInSavedState() {
        return isSaveInstance();
    }

    public boolean isStateSaved() {
        return isSaveInstance();
    }

    public boolean isDestroyed() {
        return hasFlag(destroyedBit);
    }

    public boolean isFinished() {
        return hasFlag(finishedBit);
    }

    public boolean isChecked() {
        // No transition in this class sets this bit; it changes only through direct setFlag or
        // clearFlag calls.
        return hasFlag(checkedBit);
    }

    public boolean isInProgress() {
        return hasFlag(inProgressBit);
    }

    public boolean isPausedOrDestroyed() {
        // Returns true if either bit is set, for example with flags 3 (created and paused).
        return isPaused() || isDestroyed();
    }

    @Override
    public String toString() {
        // Lists only some states: the checked and in-progress bits never appear, and each name
        // ends with a space.
        StringBuilder sb = new StringBuilder();
        if (isCreated()) {
            sb.append("created ");
        }
        if (isPaused()) {
            sb.append("paused ");
        }
        if (isVisible()) {
            sb.append("visible ");
        }
        if (isStopped()) {
            sb.append("stopped ");
        }
        if (isSaveInstance()) {
            sb.append("save instance ");
        }
        if (isDestroyed()) {
            sb.append("destroyed ");
        }
        if (isFinished()) {
            sb.append("finished ");
        }
        return sb.toString();
    }
}
