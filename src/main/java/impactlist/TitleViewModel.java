package impactlist;

import android.view.View;
import android.widget.TextView;

import cylerel.app.R;

/**
 * The title bar of an impact list screen (its toolbar panel): the title text (R.id.target) and the
 * back button (R.id.impact_list_back).
 */
public class TitleViewModel {
    private final View m_view;

    public TitleViewModel(View view) {
        m_view = view;
    }

    public void setOnBackClickListener(final Runnable onBack) {
        View back = m_view.findViewById(R.id.impact_list_back);
        if (back != null) {
            back.setOnClickListener(v -> onBack.run());
        }
    }

    public void update(TitleDataModel data) {
        TextView title = m_view.findViewById(R.id.target);
        if (title != null) {
            title.setText(data != null ? data.title : null);
        }
    }
}
