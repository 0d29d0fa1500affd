package s2;

import android.view.View;

import cylerel.shared.ui.component.LinkTextView;

/** The strategy builder's hint ("pick a bid or ask to add a leg"): shown while no leg is picked; a tap opens the builder. */
public class HelpTextViewHolder {
    private final LinkTextView m_view;

    public HelpTextViewHolder(LinkTextView view, View.OnClickListener onClick) {
        m_view = view;
        if (view != null) {
            view.setOnClickListener(onClick);
        }
    }

    public void updateCount(int legCount) {
        if (m_view != null) {
            m_view.setVisibility(legCount == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
