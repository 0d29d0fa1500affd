package subscription;

import android.view.View;

import control.RecordListener;

/**
 * A record listener that shows a record's status in a view of the order ticket (its quote or price
 * cap row): the subclass draws each record update into view(); without a view nothing is drawn.
 */
public abstract class StatusSubscription implements RecordListener {
    private View m_view;

    public void setView(View view) {
        m_view = view;
    }

    public View view() {
        return m_view;
    }
}
