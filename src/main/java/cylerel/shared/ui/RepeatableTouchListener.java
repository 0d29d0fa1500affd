/*
 * Calls onRepeat repeatedly while a view is held down. The rate speeds up while the finger stays
 * on the view and follows the finger's distance once it slides off. A press schedules a RepeatTask
 * on a daemon Timer, shared by every instance while any still holds it. The task counts 100 ms
 * ticks and posts onRepeat to the view's UI thread each time the count reaches its threshold.
 * Release or cancel sets released and cancels the task, and posts already queued skip onRepeat
 * once released is set. onTouch always returns false, so it never consumes events itself.
 */
package cylerel.shared.ui;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import utils.LogUtils;

public abstract class RepeatableTouchListener implements View.OnTouchListener {

    /**
     * Reused on each move, so no Rect is allocated per event.
     */
    public Rect hitRect = new Rect();
    public final Timer timer = createSharedTimer();
    public RepeatTask task;
    /**
     * Read inside UI-thread posts to suppress repeats that were queued just before release.
     */
    public boolean released;


    public class RepeatTask extends TimerTask {

        /**
         * Volatile because onTouch writes these on the UI thread while the timer thread reads
         * them.
         */
        public volatile int currentThreshold;
        public volatile boolean accelerate;
        /**
         * Touched only on the timer thread.
         */
        public int tickCount = 0;
        public final View view;

        public RepeatTask(View view, int threshold, boolean accelerate) {
            this.view = view;
            currentThreshold = threshold;
            this.accelerate = accelerate;
        }

        // Repeats once every currentThreshold ticks; when accelerating, the gap shrinks after each repeat.
        @Override
        public void run() {
            // The post-increment compares before counting. With threshold 5, the sixth run (count
            // 5) fires, so with the 250 ms delay the first repeat comes at 750 ms. Accelerating
            // then lowers the threshold to 4, 3 and so on down to 0, where every tick fires.
            if(tickCount++ >= currentThreshold){
                tickCount = 0;
                if(accelerate == true){
                    currentThreshold = Math.max(currentThreshold-1, 0);
                }
                // Moves the onRepeat call from the timer thread onto the view's UI thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReleased(RepeatableTouchListener.this)) {
                            RepeatableTouchListener.this.onRepeat(view);
                        }
                    }
                });
            }
        }
    }

    /**
     * Weak, so the timer can be collected once no listener holds it in its timer field; a new one
     * is made on next use.
     */
    public static WeakReference sharedTimerRef;

    /**
     * Reuses the timer still reachable through the weak reference, or else makes a new daemon
     * timer that does not keep the process alive.
     */
    public static Timer createSharedTimer() {
        Timer timer = null;
        if(sharedTimerRef != null){
            timer = (Timer)sharedTimerRef.get();
        }

        if(timer == null){
            timer = new Timer("Repeatable touch listener", true);
            sharedTimerRef = new WeakReference(timer);
        }

        return timer;
    }

    /**
     * Set once, on first touch, to 200 dp converted to pixels, and shared by every instance; -1
     * means not yet computed.
     */
    public static int cachedSlopPx = -1;

    public static boolean isReleased(RepeatableTouchListener listener) {
        return listener.released;
    }

    /**
     * Distance from value to the span [min, max]: 0 inside, positive outside. Example with min 10
     * and max 50: value 60 gives d1 = -50, d2 = 10, result 10; value 5 gives d1 = 5, d2 = -45,
     * result 5.
     */
    public final int axisDistance(int min, int max, int value) {
        int d1 = min - value, d2 = value - max;
        if (d1 < 0 && d2 < 0) {
            return 0;
        } else if (d1 > 0 && d2 > 0) {
            return Math.min(d1, d2);
        } else {
            return Math.max(d1, d2);
        }
    }

    public final int distanceToRect(Rect rect, int x, int y) {
        int dx = axisDistance(rect.left, rect.right, x);
        int dy = axisDistance(rect.top, rect.bottom, y);
        // Euclidean distance truncated to whole pixels; for example, dx 3 and dy 4 give 5.
        return (int) Math.sqrt((dx * dx + dy * dy));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Events on a view that is not VISIBLE leave the task and the released flag unchanged.
        if (view.getVisibility() == View.VISIBLE) {
            if (cachedSlopPx == -1) {
                cachedSlopPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        200,
                        view.getResources().getDisplayMetrics()
                );
            }
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    this.released = false;
                    if(task != null){
                        task.cancel();
                    }
                    // Any earlier task is cancelled first, so two tasks never repeat at once. Each
                    // press starts accelerating from threshold 5 after 250 ms, with 100 ms ticks.
                    task = new RepeatTask(view, 5, true);
                    timer.schedule(task, 250, 100);
                    break;

                case MotionEvent.ACTION_UP:

                case MotionEvent.ACTION_CANCEL:
                    this.released = true;
                    // Needs a task from an earlier ACTION_DOWN on this listener.
                    task.cancel();
                    break;

                case MotionEvent.ACTION_MOVE: {
                    this.released = false;
                    view.getHitRect(hitRect);
                    // Event coordinates are view-local, so adding left and top converts them to
                    // the parent space that getHitRect uses. Inside the view the current rate is
                    // kept.
                    if (hitRect.contains((int) event.getX() + view.getLeft(), (int) event.getY() + view.getTop())) {
                        break;
                    }
                    // Leaving the view stops acceleration for the rest of this press, even after
                    // moving back in.
                    if (task.accelerate == true) {
                        task.accelerate = false;
                    }
                    // Outside the view the repeat rate rises with the distance from it.
                    int distance = distanceToRect(hitRect, (int) event.getX() + view.getLeft(), (int) event.getY() + view.getTop());
                    // A point on the right or bottom edge falls outside contains() yet measures 0;
                    // using 1 avoids dividing by zero.
                    if (distance == 0) {
                        distance = 1;
                    }
                    // Closer positions repeat more slowly. With the slop at 200 px: distance 20
                    // gives 10, capped to 5; distance 50 gives 4; distance 250 gives 0, which
                    // repeats every tick.
                    int threshold = Math.min(cachedSlopPx / distance, 5);
                    if(task.currentThreshold != threshold){
                        task.currentThreshold = threshold;
                    }
                    break;
                }

                default:
                    // Any other action value stops repeating and is logged.
                    this.released = true;
                    task.cancel();
                    LogUtils.logWarning("Unexpected MotionEvent.getAction() = " + event.getAction() + " arrived.");
            }
        }

        return false;
    }

    /**
     * Called on the view's UI thread once per repeat while the press lasts.
     */
    public abstract void onRepeat(View v);

}
