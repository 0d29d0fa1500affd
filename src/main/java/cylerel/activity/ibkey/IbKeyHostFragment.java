package cylerel.activity.ibkey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import cylerel.app.R;

/**
 * The fragment an IB Key screen shows: it creates the flow's controller (createController) and
 * gives it a container (R.id.ibkey_container) for the flow's pages. The controller's state is
 * saved with the fragment. D is the kind of data the flow works on.
 */
public abstract class IbKeyHostFragment<C extends IbKeyFragmentController, D> extends Fragment {
    private C m_controller;

    /** The flow's controller; containerId is the view its pages go into. */
    public abstract C createController(Bundle savedInstanceState, int containerId);

    public C controller() {
        return m_controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(R.id.ibkey_container);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_controller = createController(savedInstanceState, R.id.ibkey_container);
        if (m_controller != null) {
            m_controller.start(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_controller != null) {
            m_controller.onResumeGuarded();
            m_controller.onResume();
            m_controller.onFragmentResumed();
        }
    }

    @Override
    public void onPause() {
        if (m_controller != null) {
            m_controller.clearListener();
            m_controller.onPauseGuarded();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (m_controller != null) {
            m_controller.save(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (m_controller != null) {
            m_controller.onFragmentDestroyed();
        }
        super.onDestroyView();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (m_controller != null) {
            m_controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        return m_controller != null ? m_controller.onCreateDialog(id, args, activity) : null;
    }

    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (m_controller != null) {
            m_controller.onPrepareDialog(id, dialog, args);
        }
    }

    /** The flow's answer to back; NOT_HANDLED without a controller. */
    public IbKeyFragmentController.BackPressedResult onBackPressed() {
        return m_controller != null ? m_controller.onBackPressed() : IbKeyFragmentController.BackPressedResult.NOT_HANDLED;
    }
}
