package cylerel.activity.image;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import cylerel.shared.app.AppStartupParamsMgr;

/**
 * The content of the start screen: the startup image is the window background, so this only adds
 * a progress indicator while the platform starts. On first creation it hands the link the app was
 * opened with to AppStartupParamsMgr, so the startup mode it names is known before the launch
 * continues.
 */
public class StartupFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getActivity() != null) {
            AppStartupParamsMgr.processIntent(getActivity().getIntent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ProgressBar progress = new ProgressBar(inflater.getContext());
        progress.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        lp.bottomMargin = (int) (48 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.addView(progress, lp);
        return root;
    }
}
