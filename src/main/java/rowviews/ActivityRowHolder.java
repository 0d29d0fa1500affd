package rowviews;

import android.app.Activity;
import android.view.View;

import cylerel.shared.ui.table.RowHolder;

import model.BaseColumnModel;

/**
 * The whole-row holder of a row that belongs to an activity (the portfolio's cash rows): it keeps
 * the activity and shows the row's highlighted state.
 */
public class ActivityRowHolder extends RowHolder {
    private final Activity m_activity;

    public ActivityRowHolder(Activity activity, View view) {
        super(view);
        m_activity = activity;
    }

    public Activity activity() {
        return m_activity;
    }

    @Override
    public void bindRow(BaseColumnModel model) {
        getView().setActivated(model.isHighlighted());
        super.bindRow(model);
    }
}
