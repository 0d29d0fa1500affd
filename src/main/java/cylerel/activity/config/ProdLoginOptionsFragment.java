package cylerel.activity.config;

/**
 * The login options of the production app (LoginOptionsFragment adds the rest): the values are
 * kept in the app's shared preferences; the screen's preferences are added by the subclass.
 */
public class ProdLoginOptionsFragment extends BasePreferenceFragment {

    @Override
    public void storagePermissionsChanged(boolean granted) {
    }

    @Override
    public android.app.Activity getActivityIfSafe() {
        return isAdded() && getActivity() != null && !getActivity().isFinishing() ? getActivity() : null;
    }
}
