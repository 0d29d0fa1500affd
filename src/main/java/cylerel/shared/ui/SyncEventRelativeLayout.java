package cylerel.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Relative layout that hands a copy of each touch event to a listener before its children see
 * it (e.g. to scroll the option chain's side lists together).
 */
public class SyncEventRelativeLayout extends RelativeLayout {

    public interface TouchSync {
        void onTouch(MotionEvent event);
    }

    private TouchSync m_sync;

    public SyncEventRelativeLayout(Context context) {
        super(context);
    }

    public SyncEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchSync(TouchSync sync) {
        m_sync = sync;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TouchSync sync = m_sync;
        if (sync != null) {
            MotionEvent copy = MotionEvent.obtain(ev);
            sync.onTouch(copy);
            copy.recycle();
        }
        return super.dispatchTouchEvent(ev);
    }
}
