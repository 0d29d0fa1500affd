/*
 * Tracks a Fragment's lifecycle flags by reusing ActivityState's bit-flag storage and adding one
 * attached bit. The superclass gets null because a fragment, not an activity, is tracked here. The
 * finished and checked queries throw, because those states do not apply to fragments. attach and
 * detach set and clear the attached bit and log each change. toString lists whichever flags are
 * set, and logStateChange uses that list.
 */
package cylerel.shared.activity.base;

import androidx.fragment.app.Fragment;

import utils.LogUtils;

/**
 * Shows actual {@link Fragment} state on top of {@link ActivityState}.
 * Finished and check states are not applicable to fragments and throw exceptions.
 * The attached state is set by {@link #attach()} and cleared by {@link #detach()}.
 */
public class FragmentStateMask extends ActivityState {
    public Fragment fragment;
    /**
     * Value 1 << 6, which is 64. It is static, so every mask tests the same bit.
     */
    public static long attachedBit = 1 << 6;

    public FragmentStateMask(Fragment fragment) {
        super(null);
        this.fragment = fragment;
    }

    @Override
    public void onFinished() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");

    }

    @Override
    public boolean isFinished() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }

    @Override
    public boolean isChecked() {
        throw new IllegalArgumentException("Check is not applicable to Fragment");
    }

    @Override
    public void logStateChange(String state) {
        LogUtils.logInfo("FragmentStateMask. New state for " + fragment + " is:" + state + ". States: " + toString());
    }

    @Override
    public String toString() {
        // Appends states in a fixed order, each followed by a space. The result is an empty string
        // when no flag is set.
        StringBuilder sb = new StringBuilder();
        if (isAttached()) {
            sb.append("attached ");
        }
        if (isCreated()) {
            sb.append("created ");
        }
        if (isPaused()) {
            sb.append("paused ");
        }
        if (isVisible()) {
            sb.append("visible ");
        }
        if (isSaveInstance()) {
            sb.append("save instance ");
        }
        if (isDestroyed()) {
            sb.append("destroyed ");
        }

        return sb.toString();
    }

    public boolean isAttached() {
        return hasFlag(attachedBit);
    }

    public void attach() {
        setFlag(attachedBit);
        logStateChange("Attached");

    }

    public void detach() {
        clearFlag(attachedBit);
        logStateChange("Detached");

        // Cleared after logging, so the detach message still names the fragment. Any later log
        // line prints null for it.
        fragment = null;
    }

}
