/*
 * Seals the fragment's onCreate, onCreateView and onViewCreated and moves their work into
 * overridable guarded methods, each called inside a try block that catches runtime exceptions. A
 * caught exception is logged with the name of the step through a lazily created logger, and if the
 * fragment is still added the dialog is dismissed, allowing state loss.
 */
package cylerel.shared.activity.launcher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import utils.TaggedLogger;

/**
 * A dialog fragment whose set-up steps run "guarded": a failure in one is logged (with the
 * fragment's log prefix) and the dialog closes instead of crashing the app.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Created on first use by logger(), so a subclass's overridden logPrefix is already in effect
     * when it is read.
     */
    private TaggedLogger m_logger;

    /** The prefix of this dialog's log lines. */
    public String logPrefix() {
        return getClass().getSimpleName();
    }

    public TaggedLogger logger() {
        if (m_logger == null) {
            // For example, a subclass named MaintenanceSheet logs under the tag
            // "MaintenanceSheet:".
            m_logger = new TaggedLogger(logPrefix() + ":");
        }
        return m_logger;
    }

    private void failed(String step, RuntimeException e) {
        logger().err(step + " failed", e);
        if (isAdded()) {
            // The state-loss variant lets the dismissal go through even when it happens after the
            // host's state was saved.
            dismissAllowingStateLoss();
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Super runs outside the try block, so only the subclass's own work is guarded.
        super.onCreate(savedInstanceState);
        try {
            onCreateGuarded(savedInstanceState);
        } catch (RuntimeException e) {
            failed("onCreate", e);
        }
    }

    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            return onCreateViewGuarded(inflater, container, savedInstanceState);
        } catch (RuntimeException e) {
            failed("onCreateView", e);
            // A failed step yields no view, and the dismissal issued in failed closes the dialog.
            return null;
        }
    }

    @Nullable
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // By default defers to DialogFragment's own view creation.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            onViewCreatedGuarded(view, savedInstanceState);
        } catch (RuntimeException e) {
            failed("onViewCreated", e);
        }
    }

    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }
}
