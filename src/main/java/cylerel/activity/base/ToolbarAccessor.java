package cylerel.activity.base;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import cylerel.shared.ui.TwsToolbar;

/**
 * What a fragment may change in its screen's title bar: the title, the navigation button and the
 * tool views (icons, panels) it adds to the right side. Views a fragment adds carry a tag, so they
 * can be found and removed again.
 */
public class ToolbarAccessor {

    public final TwsToolbar toolbar;
    public final List<View> m_toolViews = new ArrayList<>();

    public ToolbarAccessor(TwsToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public TwsToolbar toolbar() {
        return toolbar;
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitleText(title);
    }

    /** Sets the title; a custom title view, if given, replaces the toolbar's own. */
    public void setTitle(CharSequence title, View titleView) {
        if (titleView != null && titleView.getParent() == null) {
            toolbar.addView(titleView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        toolbar.setTitleText(title);
    }

    public void setNavigationType(TwsToolbar.NavDefaultDrawable type) {
        toolbar.setNavigationType(type);
    }

    /** Shows or hides the search tool (visibility is a View visibility: VISIBLE, GONE...). */
    public void setSearchVisibility(int visibility) {
        for (View v : findViewInToolbar("search")) {
            v.setVisibility(visibility);
        }
    }

    /** The views of the toolbar carrying the tag. */
    public List<View> findViewInToolbar(String tag) {
        List<View> result = new ArrayList<>();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (tag != null && tag.equals(child.getTag())) {
                result.add(child);
            }
        }
        return result;
    }

    /** Adds an icon tool to the right of the toolbar; returns the views added. */
    public List<View> addToolbarToolView(int drawableId, int viewId, String tag) {
        List<View> added = new ArrayList<>();
        if (!findViewInToolbar(tag).isEmpty()) {
            return findViewInToolbar(tag);
        }
        ImageView icon = new ImageView(toolbar.getContext());
        icon.setImageResource(drawableId);
        icon.setId(viewId);
        icon.setTag(tag);
        int pad = dp(8);
        icon.setPadding(pad, pad, pad, pad);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        toolbar.addView(icon, lp);
        m_toolViews.add(icon);
        added.add(icon);
        return added;
    }

    /** Adds a panel (a layout) to the toolbar at the given gravity and margins (dp). */
    public View addToolbarCustomToolView(int layoutRes, int width, int height, int startMarginDp, int topMarginDp, int gravity, String tag) {
        View panel = LayoutInflater.from(toolbar.getContext()).inflate(layoutRes, toolbar, false);
        panel.setTag(tag);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(width, height);
        lp.gravity = gravity;
        lp.setMarginStart(dp(startMarginDp));
        lp.topMargin = dp(topMarginDp);
        toolbar.addView(panel, lp);
        m_toolViews.add(panel);
        return panel;
    }

    /** Removes the tool views added through this accessor. */
    public void clearToolbarToolViews() {
        for (View v : m_toolViews) {
            toolbar.removeView(v);
        }
        m_toolViews.clear();
    }

    public void refreshToolbar() {
        toolbar.requestLayout();
        toolbar.invalidate();
    }

    public int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, toolbar.getResources().getDisplayMetrics());
    }
}
