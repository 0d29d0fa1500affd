/*
 * A bell icon and a counter badge are built in code, and a tap launches the notification activity
 * by class name. The badge shows FyiUnreadCounterMgr's count, which is read at construction, on
 * attach, and on each change the manager reports. The view registers as the manager's observer
 * only between attach and detach, so a button that is off screen is not notified.
 */
package cylerel.shared.fyi;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cylerel.shared.ui.CounterBadgeTextView;

/**
 * The notifications button (bell with the unread count). A tap opens the notification screen.
 * The count follows the unread FYI counter while the button is attached.
 */
public class TwsNotificationButton extends FrameLayout implements FyiUnreadCounterMgr.Observer {

    public static final String NOTIFICATION_ACTIVITY = "cylerel.activity.fyi.NotificationActivity";

    private final CounterBadgeTextView m_badge;

    public TwsNotificationButton(Context context) {
        this(context, null);
    }

    public TwsNotificationButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView bell = new ImageView(context);
        bell.setImageResource(android.R.drawable.ic_popup_reminder);
        addView(bell, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        m_badge = new CounterBadgeTextView(context);
        addView(m_badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setClickable(true);
        setOnClickListener(v -> openNotifications());
        // Fills the badge at once, before the view is attached or registered.
        updateNotificationButton();
    }

    /**
     * Shows the current unread count.
     */
    public void updateNotificationButton() {
        m_badge.setCount(FyiUnreadCounterMgr.INSTANCE.getCount());
    }

    public void openNotifications() {
        Context context = getContext();
        Intent intent = new Intent().setClassName(context, NOTIFICATION_ACTIVITY);
        // The first tab is chosen from FyiSettings at tap time: FYI when it is enabled, else TWS
        // push. This matches the first page that NotificationPagerAdapter builds.
        NotificationMode mode = fyi.FyiSettings.instance().isEnabled() ? NotificationMode.FYI : NotificationMode.TWS_PUSH;
        intent.putExtra("cylerel.fyi.notification_mode", mode.codeName());
        // A context that is not an activity, such as the application context, can only start an
        // activity in a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onUnreadCountChanged(int count) {
        // The manager notifies on whichever thread changed the count, so post moves the badge
        // update to the view's UI thread.
        post(this::updateNotificationButton);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FyiUnreadCounterMgr.INSTANCE.addObserver(this);
        // Changes made while the view was detached went unheard, so the badge is refreshed here.
        updateNotificationButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        FyiUnreadCounterMgr.INSTANCE.removeObserver(this);
        super.onDetachedFromWindow();
    }
}
