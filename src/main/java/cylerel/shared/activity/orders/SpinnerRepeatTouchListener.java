/*
 * Turns press-and-hold on a spinner button into repeated onRepeat calls on the handler's thread.
 * After 300 ms of holding, the first tick fires at once and later ticks come faster until they
 * repeat every 50 ms. Releasing posts one more call, so a tap gives a single step. Timer changes
 * happen under lock, and each task checks that its timer is still current before acting.
 */
package cylerel.shared.activity.orders;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class SpinnerRepeatTouchListener implements View.OnTouchListener {
    /**
     * Current repeat timer; null when no press is active.
     */
    public Timer timer;
    public final boolean up;
    public final RepeatListener listener;
    /**
     * Counts repeat ticks to shorten the delay; reset when the timer is cancelled.
     */
    public final AtomicInteger pressCount = new AtomicInteger();

    /**
     * Bound to the looper of the thread that constructs this listener, so callbacks run there.
     */
    public final Handler handler = new Handler();
    public final Object lock = new Object();

    public SpinnerRepeatTouchListener(boolean up, RepeatListener listener) {
        this.up = up;
        this.listener = listener;
    }

    /**
     * Callers hold lock; the count is reset only when a timer was running.
     */
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            pressCount.set(0);
        }
    }

    public final void notifyListener() {
        listener.onRepeat(up);
    }

    public void postNotify() {
        handler.post(() -> notifyListener());
    }

    public final void scheduleTick(boolean repeat) {
        synchronized (lock) {
            if (timer != null) {
                int delay = 0;
                if (repeat) {
                    // Delay shrinks 50 ms per tick: 450, 400, and so on down to 50 at the 9th
                    // tick; after that it stays at 50, since 0 or less maps to 50.
                    delay = 500 - pressCount.incrementAndGet()*50;
                    if (delay <= 0) {
                        delay = 50; // 20 times per second.
                    }
                }
                // delay==0 means that it will be called immediately, that is what we want to happen first time
                final Timer owner = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            // A task left from a cancelled or replaced timer stops here instead of
                            // chaining onto the current timer.
                            if (timer != owner) {
                                return;
                            }
                            postNotify();
                            scheduleTick(true);
                        }
                    }
                }, delay);
            }
        }
    }

    public void stopRepeat() {
        synchronized (lock) {
            cancelTimer();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hidden buttons ignore touches, so no timer is started for them, and one still running
        // from a press made before the button was hidden is stopped.
        if (v.getVisibility() != View.VISIBLE) {
            stopRepeat();
            return false;
        }
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            synchronized (lock) {
                // Each press replaces any earlier timer before waiting 300 ms.
                cancelTimer();
                timer = new Timer("Long Press-" + (up ? "UP" : "DOWN") + "-Spinner");
                final Timer owner = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            if (timer != owner) {
                                return;
                            }
                            SpinnerRepeatTouchListener.this.scheduleTick(false);
                        }
                    }
                }, 300);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            synchronized (lock) {
                if (timer != null) {
                    cancelTimer();
                    // Only a release posts the final step; a cancel just stops the timer.
                    if (action == MotionEvent.ACTION_UP) {
                        postNotify();
                    }
                }
            }
        }
        // Returning false leaves the event to other handlers such as click listeners.
        return false;
    }

    public interface RepeatListener {
        void onRepeat(boolean up);
    }
}
