/*
 * Hosts one child fragment inside a dialog. onCreateViewGuarded builds an empty FrameLayout root
 * with an id and picks the child, and onViewCreated then adds the child into that root through the
 * child fragment manager. The root id is saved with the instance state and reused on recreation,
 * so a child restored by the fragment manager finds a container with the same id. A restored child
 * is found by its tag instead of being created again.
 */
package cylerel.shared.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog showing one child fragment (createFragment) full size. The content is built in
 * onCreateViewGuarded; a failure there is logged and closes the dialog.
 */
public abstract class SingleFragmentDialog extends DialogFragment {
    private static final String CHILD_TAG = "single_fragment";
    private static final String ROOT_ID_KEY = "single_fragment_root_id";

    private Fragment m_fragment;
    /**
     * Stays NO_ID until a view is built, and onSaveInstanceState stores the id only after that.
     */
    private int m_rootId = View.NO_ID;

    /**
     * Called only when no child with CHILD_TAG exists yet; the dialog adds the returned fragment
     * itself, in onViewCreated.
     */
    public abstract Fragment createFragment(FragmentManager fm);

    /**
     * Prefix of this dialog's log lines.
     */
    public String logPrefix() {
        return getClass().getSimpleName();
    }

    /**
     * The child fragment, once the view is built.
     */
    public Fragment fragment() {
        return m_fragment;
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return onCreateViewGuarded(inflater, container, savedInstanceState);
        } catch (RuntimeException e) {
            Log.e(logPrefix(), "Unable to create dialog content", e);
            dismissAllowingStateLoss();
            return null;
        }
    }

    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        int savedId = savedInstanceState != null ? savedInstanceState.getInt(ROOT_ID_KEY, View.NO_ID) : View.NO_ID;
        // Reusing the saved id keeps a restored child's container id valid; a fresh id is
        // generated only on first creation.
        m_rootId = savedId != View.NO_ID ? savedId : View.generateViewId();
        root.setId(m_rootId);
        FragmentManager fm = getChildFragmentManager();
        Fragment existing = fm.findFragmentByTag(CHILD_TAG);
        m_fragment = existing != null ? existing : createFragment(fm);
        return root;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (m_rootId != View.NO_ID) {
            outState.putInt(ROOT_ID_KEY, m_rootId);
        }
    }

    /**
     * The child is added once the dialog's view exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // The tag check keeps a child restored by the fragment manager from being added a second
        // time.
        if (m_fragment != null && fm.findFragmentByTag(CHILD_TAG) == null) {
            // commitNow attaches the child immediately rather than on a later pass of the
            // transaction queue.
            fm.beginTransaction().add(view.getId(), m_fragment, CHILD_TAG).commitNow();
        }
    }
}
