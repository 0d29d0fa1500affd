/*
 * Drives a ViewFlipper's page changes from code, D-pad keys and horizontal flings, choosing slide
 * animations by direction and reading direction. Pages added through addPage get this object as
 * their touch listener, so touches feed the fling detector. Its handleFling calls showNext or
 * showPrevious, swapped for right-to-left layouts. Each animated change sets inAnimation and
 * installs fresh end listeners through setAnimations. It reports onForward before the flip and
 * onBackward right after. Once both in and out animations end, a shared counter reaches zero;
 * after a short delay inAnimation clears and onAnimationEnd fires. While inAnimation is set,
 * gotoPage, showNext and showPrevious do nothing.
 */
package cylerel.shared.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import cylerel.shared.util.BaseUIUtil;

import resources.AnimationResIds;
import resources.DimenResIds;

import strings.ResourceStrings;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import utils.LogUtils;

/**
 * Encapsulates the functionality of the {@code ViewFlipper} with
 * the support of animations and gesture transitions.
 */
public class PageFlipper implements View.OnTouchListener, View.OnKeyListener {
    public final ViewFlipper flipper;
    public final GestureDetector gestureDetector;
    /**
     * Loaded once in the constructor and reused for every flip; setAnimations replaces their
     * listeners each time.
     */
    public final Animation nextInAnim, nextOutAnim, prevInAnim, prevOutAnim;

    /**
     * Read from dimension resources once at class load, truncated to whole pixels, and shared by
     * every instance.
     */
    public static final int swipeDistanceThreshold =
            (int) ResourceStrings.getDimension(DimenResIds.swipeDistanceRes), swipeVelocityThreshold =
            (int) ResourceStrings.getDimension(DimenResIds.swipeVelocityRes);

    /**
     * True from the start of an animated flip until both animations end and the delayed reset
     * runs; it blocks new flips meanwhile.
     */
    public boolean inAnimation;
    /**
     * May be null, in which case dispatchAnimationState reports nothing.
     */
    public final PageFlipListener listener;

    public PageFlipper(Activity activity, int viewFlipperRes, PageFlipListener listener) {
        // Must resolve to a ViewFlipper in the activity's layout; every other method uses it
        // without a null check.
        flipper = (ViewFlipper) activity.findViewById(viewFlipperRes);
        nextInAnim = AnimationUtils.loadAnimation(activity, AnimationResIds.nextIn);
        nextOutAnim = AnimationUtils.loadAnimation(activity, AnimationResIds.nextOut);
        prevInAnim = AnimationUtils.loadAnimation(activity, AnimationResIds.prevIn);
        prevOutAnim = AnimationUtils.loadAnimation(activity, AnimationResIds.prevOut);
        // FlingListener overrides only onFling; other gestures keep the SimpleOnGestureListener
        // defaults, which return false.
        gestureDetector = new GestureDetector(new FlingListener());
        this.listener = listener;
    }

    /**
     * This function adds a new page in the order of addition
     */
    public void addPage(View newPage) {
        flipper.addView(newPage);
        // Registering this object as the touch listener is what lets swipes on the page reach the
        // fling detector.
        newPage.setOnTouchListener(this);
    }

    /**
     * Builds a new raw list of the flipper's children in index order on each call.
     */
    public ArrayList getAllPages() {
        ArrayList allPages = new ArrayList();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            allPages.add(flipper.getChildAt(i));
        }
        return allPages;
    }

    public int getDisplayedPage() {
        return flipper.getDisplayedChild();
    }

    public View getCurrentPage() {
        return flipper.getCurrentView();
    }
    
    public Rect getPageRect(){
        // The rect starts at the origin, so it gives the flipper's size, not its position in the
        // parent.
        return new Rect(0, 0, flipper.getWidth(), flipper.getHeight());
    }

    public View getPage(int index){
        return flipper.getChildAt(index);
    }

    public int getPageCount() {
        return flipper.getChildCount();
    }

    /**
     * Requests made while a flip is still animating are dropped, not queued.
     */
    public void gotoPage(int pageIndex) {
        if (!isInAnimation()) {
            gotoPageWithFlag(pageIndex, false);
        }
    }

    public void gotoPageWithFlag(int pageIndex, boolean suppressFlipEvents) {
        // Suppressed or same-page moves never set inAnimation, so they don't block later flips.
        inAnimation = !suppressFlipEvents &&
                (flipper.getDisplayedChild() != pageIndex);

        // Null means the same page and no animation; true picks the next animations. Example:
        // left-to-right, displayed page 1 and target 3 gives true; right-to-left, displayed 3 and
        // target 1 also gives true.
        setAnimations(
                (pageIndex == getDisplayedPage()) ? null :
                        Boolean.valueOf(!BaseUIUtil.isRtl() && pageIndex > getDisplayedPage()) ||
                        (BaseUIUtil.isRtl() && pageIndex < getDisplayedPage()),
                suppressFlipEvents
        );
        
        // With suppressFlipEvents the listener hears nothing and the animations are cleared, so
        // the page switches instantly.
        if (!suppressFlipEvents) dispatchAnimationState(true);
        LogUtils.logDebug("gotoPage(suppressNotification=" + suppressFlipEvents
                + ") pageIndex=" + pageIndex
                + "; displayedChild=" + flipper.getDisplayedChild() 
                + "  inAnimation => " + inAnimation);
        flipper.setDisplayedChild(pageIndex);
        if (!suppressFlipEvents) dispatchAnimationState(false);
    }

    public boolean isInAnimation() {
        return inAnimation;
    }

    public boolean hasNext() {
        return flipper.getDisplayedChild() != (flipper.getChildCount() - 1);
    }

    public boolean hasPrevious() {
        return flipper.getDisplayedChild() != 0;
    }

    /**
     * Only key releases act, and each D-pad arrow maps to visual direction, so right goes back in
     * right-to-left layouts. Other keys and key presses return false and pass on.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (BaseUIUtil.isRtl()) {
                    showPrevious();
                } else {
                    showNext();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (BaseUIUtil.isRtl()) {
                    showNext();
                } else {
                    showPrevious();
                }
                return true;
            }
        }
        return false;
    }

    public void showNext() {
        if (!isInAnimation() && hasNext()) {
            // Left-to-right layouts use the next animations and right-to-left ones the prev
            // animations, so the slide follows the screen direction.
            setAnimations(!BaseUIUtil.isRtl(), false);
            // onForward fires before the page changes and onBackward right after, while the
            // animations are still running.
            dispatchAnimationState(true);
            LogUtils.logDebug("showNext() inAnimation => true");
            inAnimation = true;
            flipper.showNext();
            dispatchAnimationState(false);
        }
    }

    public void showPrevious() {
        if (!isInAnimation() && hasPrevious()) {
            setAnimations(BaseUIUtil.isRtl(), false);
            dispatchAnimationState(true);
            LogUtils.logDebug("showPrevious() inAnimation => true");
            inAnimation = true;
            flipper.showPrevious();
            dispatchAnimationState(false);
        }
    }

    /**
     * Handles touch events.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return onGestureTouch(event);
    }

    /**
     * Passes a touch event to the fling gesture detector of this {@link PageFlipper}.
     */
    public boolean onGestureTouch(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void removeAllPages() {
        flipper.removeAllViews();
    }

    /**
     * Each of the two end listeners calls this once. The second call brings the counter from 1 to
     * 0 and schedules the reset 20 ms later, so the order in which the two ends arrive doesn't
     * matter.
     */
    public void onAnimationFinished(AtomicInteger counter) {
        if (0 == counter.decrementAndGet()) {
            flipper.postDelayed(new Runnable() {
                public void run() {
                    inAnimation = false;
                    dispatchAnimationState(null);
                }
            }, 20);
        }
    }

    public final void setAnimations(Boolean fwd, boolean suppressFlipEvents) {
        // Suppressed events or a null direction clear both flipper animations, which makes the
        // next page change instant.
        final boolean noAnimation = suppressFlipEvents || (null == fwd);
        final Animation inAnimation = noAnimation ? null : (fwd ? nextInAnim : prevInAnim);
        flipper.setInAnimation(inAnimation);
        final Animation outAnimation = noAnimation ? null : (fwd ? nextOutAnim : prevOutAnim);
        flipper.setOutAnimation(outAnimation);

        if (!noAnimation) {
            // One counter per flip, starting at 2 for the in and out animations.
            final AtomicInteger counter = new AtomicInteger(2);
            inAnimation.setAnimationListener(new AnimationListenerAdapter() {
                public void onAnimationEnd(Animation animation) {
                    // Detaching here means a later run of this shared Animation without a new
                    // listener won't decrement a finished counter.
                    inAnimation.setAnimationListener(null);
                    onAnimationFinished(counter);
                }
            });
            outAnimation.setAnimationListener(new AnimationListenerAdapter() {
                public void onAnimationEnd(Animation animation) {
                    outAnimation.setAnimationListener(null);
                    onAnimationFinished(counter);
                }
            });
        }
    }

    /**
     * Handles fling gesture only.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, 
                               float velocityX, float velocityY) {
            // Raw coordinates give the deltas in screen space. Both deltas are start minus end, so
            // a leftward swipe yields a positive x.
            try {
                return handleFling(
                        e1.getRawX() - e2.getRawX(),
                        e1.getRawY() - e2.getRawY(),
                        velocityX
                );
            } catch (Exception e) {
                // Any exception is logged, and the fling is treated as not handled.
                LogUtils.logException(e);
            }
            return false;
        }
    }

    /**
     * A fling counts only if the horizontal speed beats the velocity threshold, the horizontal
     * travel is more than twice the vertical, and the travel exceeds the distance threshold.
     * Example with a distance threshold of 100: x = 150 and y = 50 passes, and since a leftward
     * finger gives positive x, it shows the next page in left-to-right layouts.
     */
    public final boolean handleFling(float x, float y, float vX) {
        if (
                Math.abs(vX) > swipeVelocityThreshold &&
                Math.abs(x) > 2f * Math.abs(y) &&
                x > swipeDistanceThreshold 
        ) {
            if (BaseUIUtil.isRtl()) {
                showPrevious();
            } else {
                showNext();
            }
            return true;
        } else if (
                Math.abs(vX) > swipeVelocityThreshold &&
                Math.abs(x) > 2f * Math.abs(y) &&
                -x > swipeDistanceThreshold
        ) {
            // Negative x is a rightward swipe, which goes back in left-to-right layouts.
            if (BaseUIUtil.isRtl()) {
                showNext();
            } else {
                showPrevious();
            }
            return true;
        }
        return false;
    }

    /**
     * Null reports onAnimationEnd, true reports onForward and false reports onBackward; a missing
     * listener makes this a no-op.
     */
    public final void dispatchAnimationState(Boolean isForward) {
        if(null != listener) {
            if(null == isForward) listener.onAnimationEnd();
            else if(isForward) listener.onForward();
            else listener.onBackward();
        }
    }

    public static interface PageFlipListener {
        void onForward();
        void onBackward();
        void onAnimationEnd();
    }
}
