package cylerel.activity.ibkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import functional.Mapper;

import keyerror.KeyErrorInfo;

import models.WelcomeModel;

import util.LogSink;

import utils.TaggedLogger;

/**
 * Drives one IB Key flow inside its host fragment: it puts the flow's pages into the container
 * (getContainerId) of the host, keeps the flow's model in the model registry under its model key
 * (so the model survives the recreation of the screens) and handles back and errors.
 */
public abstract class IbKeyFragmentController {

    /** What a back press did: whether the flow handled it, and whether the screen should then close. */
    public static final class BackPressedResult {
        public static final BackPressedResult NOT_HANDLED = new BackPressedResult(false, true);
        public static final BackPressedResult HANDLED_AND_BACK = new BackPressedResult(true, true);
        public static final BackPressedResult HANDLED_AND_NOTBACK = new BackPressedResult(true, false);

        public final boolean m_handled;
        public final boolean m_back;

        private BackPressedResult(boolean handled, boolean back) {
            m_handled = handled;
            m_back = back;
        }
    }

    /** The models of the running flows, by model key. */
    public static class ModelRegistry {
        private final Map<String, Object> m_models = new HashMap<>();

        public synchronized Object get(String key) {
            return m_models.get(key);
        }

        public synchronized void put(String key, Object model) {
            if (model == null) {
                m_models.remove(key);
            } else {
                m_models.put(key, model);
            }
        }

        /** The model under the key; null when there is none. */
        @SuppressWarnings("unchecked")
        public synchronized <T> T obtainModel(String key) {
            return (T) m_models.get(key);
        }

        public synchronized WelcomeModel getWelcomeModel(String key) {
            Object model = m_models.get(key);
            if (!(model instanceof WelcomeModel)) {
                model = new WelcomeModel();
                m_models.put(key, model);
            }
            return (WelcomeModel) model;
        }

        public synchronized void clear() {
            m_models.clear();
        }
    }

    public static final String STATE_MODEL_KEY = "cylerel.ibkey.modelKey";
    public static final ModelRegistry MODELS = new ModelRegistry();

    public final IbKeyHostFragment hostFragment;
    public final int containerId;
    public final Bundle args;
    public final LogSink logger;
    public final ModelRegistry modelProvider = MODELS;
    public final String modelKey;

    public IbKeyFragmentController(Bundle savedState, IbKeyHostFragment hostFragment, int containerId, Bundle args) {
        this.hostFragment = hostFragment;
        this.containerId = containerId;
        this.args = args;
        this.logger = new TaggedLogger(getClass().getSimpleName());
        String key = savedState != null ? savedState.getString(STATE_MODEL_KEY) : null;
        this.modelKey = key != null ? key : getClass().getName() + "@" + System.identityHashCode(this);
    }

    /**
     * IB Key flows are not resumed when the app starts: the IB Key SDK that would keep an
     * interrupted flow is not part of this build, so there is never one to resume.
     */
    public static boolean handleIbKeyStartup(Activity activity) {
        return false;
    }

    /** Forgets the models of the flows (a fresh flow starts from scratch). */
    public static void clearFragmentState(Context context) {
        MODELS.clear();
    }

    // ---- pages

    /** The flow's first page. */
    public abstract Fragment createFragment();

    /** Called with the first page, new or restored after recreation. */
    public void initFragment(Fragment fragment, Bundle savedInstanceState) {
        bindFragment(fragment, savedInstanceState);
    }

    /** Connects a page to this controller. */
    public void bindFragment(Fragment fragment, Bundle savedInstanceState) {
    }

    /** Shows the first page, or binds the one restored in the container. */
    public void start(Bundle savedInstanceState) {
        FragmentManager fm = getFragmentManager();
        Fragment current = fm.findFragmentById(containerId);
        if (current == null) {
            current = createFragment();
            if (current == null) {
                return;
            }
            fm.beginTransaction().add(containerId, current).commitNow();
        }
        initFragment(current, savedInstanceState);
    }

    /** Puts a page into the container, optionally on the back stack; the commit id is returned. */
    public int showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        androidx.fragment.app.FragmentTransaction t = getFragmentManager().beginTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            t.addToBackStack(tag);
        }
        return t.commit();
    }

    /** Replaces the page in the container; back returns to the previous page. */
    public int replaceFragment(Fragment fragment, String tag) {
        return showFragment(fragment, tag, true);
    }

    // ---- model

    public Object getModel() {
        return currentModel();
    }

    public Object currentModel() {
        return modelProvider.get(modelKey);
    }

    public void registerModel(Object model) {
        modelProvider.put(modelKey, model);
    }

    @SuppressWarnings("unchecked")
    public Object applyToModel(Object model, Mapper mapper) {
        if (model != null && mapper != null) {
            mapper.apply(model);
        }
        return model;
    }

    public String getModelKey() {
        return modelKey;
    }

    public ModelRegistry getModelRegistry() {
        return modelProvider;
    }

    /** The name of the flow in logs and analytics. */
    public String getFlowName() {
        return getClass().getSimpleName();
    }

    public String getControllerType() {
        return getClass().getSimpleName();
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    /** A controller for the title area; none by default. */
    public Object createTitleController() {
        return null;
    }

    // ---- host

    public IbKeyHostFragment getHostFragment() {
        return hostFragment;
    }

    public FragmentManager getFragmentManager() {
        return hostFragment.getChildFragmentManager();
    }

    public int getContainerId() {
        return containerId;
    }

    public Bundle getArguments() {
        return args;
    }

    public Activity activity() {
        return hostFragment.getActivity();
    }

    // ---- lifecycle, called by the host fragment

    public void save(Bundle savedState) {
        savedState.putString(STATE_MODEL_KEY, modelKey);
    }

    public void onResume() {
    }

    public void clearListener() {
    }

    public void onResumeGuarded() {
    }

    public void onPauseGuarded() {
    }

    public void onFragmentResumed() {
    }

    public void onFragmentDestroyed() {
    }

    public void onActivityResult(int requestId, int resultCode, Intent data) {
    }

    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        return null;
    }

    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    }

    /** Back first leaves the pages put on the back stack; then the flow does not handle it. */
    public BackPressedResult onBackPressed() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            return BackPressedResult.HANDLED_AND_NOTBACK;
        }
        return BackPressedResult.NOT_HANDLED;
    }

    /** Shows the error; an error the user cannot retry ends the flow when the dialog closes. */
    public void handleError(KeyErrorInfo error) {
        logger.err("IB Key error in " + getFlowName() + ": " + error);
        final Activity activity = activity();
        if (activity == null || activity.isFinishing() || error == null) {
            return;
        }
        final boolean recoverable = error.isRecoverable();
        new AlertDialog.Builder(activity)
                .setTitle(error.getTitle())
                .setMessage(error.getDescription())
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> {
                    if (!recoverable) {
                        activity.finish();
                    }
                })
                .show();
    }
}
