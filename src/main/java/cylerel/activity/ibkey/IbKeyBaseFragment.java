package cylerel.activity.ibkey;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages an IB Key controller shows in its host fragment. The subclass callbacks run
 * "guarded": an exception is logged instead of crashing the app (a failed onCreateViewGuarded
 * leaves an empty page). A page may inflate its views with its own theme overlay.
 */
public abstract class IbKeyBaseFragment extends Fragment {

    /** A theme overlay for this page's views, or 0 for the activity's theme. */
    public int getThemeOverlayId(Context context) {
        return 0;
    }

    public abstract View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void onSaveInstanceGuarded(Bundle outState) {
    }

    public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
    }

    public void onDestroyViewGuarded() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int overlay = getThemeOverlayId(inflater.getContext());
        LayoutInflater themed = overlay != 0
                ? inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), overlay))
                : inflater;
        try {
            return onCreateViewGuarded(themed, container, savedInstanceState);
        } catch (RuntimeException e) {
            Log.e("aTws", getClass().getSimpleName() + ".onCreateViewGuarded failed", e);
            return null;
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            onSaveInstanceGuarded(outState);
        } catch (RuntimeException e) {
            Log.e("aTws", getClass().getSimpleName() + ".onSaveInstanceGuarded failed", e);
        }
    }

    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        try {
            onViewStateRestoredGuarded(savedInstanceState);
        } catch (RuntimeException e) {
            Log.e("aTws", getClass().getSimpleName() + ".onViewStateRestoredGuarded failed", e);
        }
    }

    @Override
    public final void onDestroyView() {
        try {
            onDestroyViewGuarded();
        } catch (RuntimeException e) {
            Log.e("aTws", getClass().getSimpleName() + ".onDestroyViewGuarded failed", e);
        }
        super.onDestroyView();
    }
}
