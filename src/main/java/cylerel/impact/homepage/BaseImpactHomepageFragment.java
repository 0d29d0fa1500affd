package cylerel.impact.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cylerel.app.R;
import cylerel.shared.ui.TwsToolbar;
import strings.ResourceStrings;

/**
 * Base of the homepage fragments: the page puts its own title bar (the layout getTitleView names)
 * above its content and shows getTitle there. The homepage's own content is not part of this
 * project: the content area stays empty.
 */
public abstract class BaseImpactHomepageFragment extends Fragment {

    public String loggerName() {
        return getClass().getSimpleName();
    }

    /** The layout of the page's title bar. */
    public int getTitleView() {
        return R.layout.impact_window_title_impact_dashboard;
    }

    /** The page's title. */
    public String getTitle() {
        return ResourceStrings.getString(R.string.HOMEPAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        View title = inflater.inflate(getTitleView(), root, false);
        root.addView(title);
        if (title instanceof TwsToolbar) {
            ((TwsToolbar) title).setTitleText(getTitle());
        } else if (title instanceof TextView) {
            ((TextView) title).setText(getTitle());
        }
        return root;
    }
}
