/*
 * Drives a section view that switches between a collapsed and an expanded layout. The constructor
 * looks up the title, collapsed, expanded, extra, toggle and focus views from the root. It wires
 * the toggle click to flip the state, then applies the initial state without moving focus.
 * applyState is the one place that records the expanded flag and sets visibility for
 * collapsedView, expandedView and expandedExtra; a toggle click goes through setExpanded, which
 * also asks for focus. setInteractive detaches the toggle and hides both layouts, and restores
 * them from the stored flag when re-enabled.
 */
package cylerel.shared.ui;

import android.view.View;
import android.widget.TextView;

import cylerel.shared.util.BaseUIUtil;

import resources.ViewIds;

public abstract class CollapsibleSection {
    public final View rootView;
    public final TextView titleView;
    public final View collapsedView;
    public final View expandedView;
    public final View expandedExtra;
    public final View toggleView;
    public final View focusView;
    public boolean expanded;

    public CollapsibleSection(final View view, int expandedExtra, int focusRes, String title, boolean initialExpandedState) {
        rootView = view;

        // initViews runs before any final view field is assigned, so an override can use getView
        // (rootView is already set) but must not touch titleView or the other lookups.
        initViews();

        titleView = view.findViewById(ViewIds.section_title);
        // The layout must contain section_title: findViewById returns null when it is absent, and
        // setText would then throw.
        titleView.setText(title);

        collapsedView = view.findViewById(ViewIds.collapsed_view);
        expandedView = view.findViewById(ViewIds.expanded_view);
        this.expandedExtra = view.findViewById(expandedExtra);

        this.toggleView = view.findViewById(ViewIds.section_toggle);
        if (toggleView != null) {
            toggleView.setOnClickListener(toggleListener);
        }

        focusView = view.findViewById(focusRes);

        // The initial state is applied with focus false, so building a section never requests
        // focus.
        applyState(initialExpandedState, false);
    }

    public abstract void initViews();

    /** The section's details (the expandedExtra view). */
    public View detailsView() {
        return expandedExtra;
    }

    public View getView() {
        return rootView;
    }

    public final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExpanded(!expanded);
        }
    };

    public void setExpanded(boolean expanded) {
        applyState(expanded, true);
    }

    public void applyState(boolean expanded, boolean focus) {
        this.expanded = expanded;

        BaseUIUtil.setViewVisible(collapsedView, !expanded);
        BaseUIUtil.setViewVisible(expandedView, expanded);
        BaseUIUtil.setViewVisible(expandedExtra, expanded);

        // Only an expand with focus true, as setExpanded passes, moves focus; collapsing and
        // refresh-style calls leave focus alone.
        if (expanded && focus) {
            requestFocusView();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void requestFocusView() {
        if (focusView == null) {
            return;
        }
        // Posting runs requestFocus later on the view's message queue, after the visibility
        // changes just made have been processed.
        focusView.post(new Runnable() {
            @Override
            public void run() {
                focusView.requestFocus();
            }
        });
    }

    public void setVisible(boolean visible) {
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setInteractive(boolean interactive) {
        if (!interactive) {
            if (toggleView != null) {
                toggleView.setOnClickListener(null);
            }
            if (collapsedView != null) {
                collapsedView.setVisibility(View.GONE);
            }
            if (expandedView != null) {
                // INVISIBLE rather than GONE keeps the expanded layout's space; expandedExtra is
                // left as it is.
                expandedView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (toggleView != null) {
                toggleView.setOnClickListener(toggleListener);
            }
            // Re-enabling restores visibility from the stored expanded flag, which the disabled
            // branch never changed.
            BaseUIUtil.setViewVisible(collapsedView, !expanded);
            BaseUIUtil.setViewVisible(expandedView, expanded);
        }
    }

}
