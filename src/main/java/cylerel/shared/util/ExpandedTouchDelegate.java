/*
 * Routes touches from one parent view to several children with enlarged hit areas. Each child gets
 * its own TouchDelegate, which is built after layout and kept in a list that every touch event is
 * offered to.
 */
package cylerel.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ExpandedTouchDelegate extends TouchDelegate {
    /**
     * The base delegate gets empty bounds, so all handling goes through the list.
     */
    public static final Rect emptyBounds = new Rect();
    public final List<TouchDelegate> delegates = new ArrayList<>();

    public ExpandedTouchDelegate(View view) {
        super(emptyBounds, view);
    }

    public void addDelegate(View child, int top, int left, int bottom, int right) {
        // Posting defers the measurement until the child is laid out, so getHitRect returns real
        // bounds. The rect is fixed at that moment.
        child.post(new Runnable() {
            @Override
            public void run() {
                final Rect rect = new Rect();
                child.getHitRect(rect);
                // The offsets are added to each edge, so negative left or top values and positive
                // right or bottom values enlarge the area. For example, left -10 and right 10
                // widen it by 20 px.
                rect.right += right;
                rect.left += left;
                rect.top += top;
                rect.bottom += bottom;
                TouchDelegate delegate = new TouchDelegate(rect, child);
                delegates.add(delegate);
            }
        });
    }

    public void expandArea(View child, Rect expandedSize) {
        // The Rect fields serve as per-edge offsets, not as coordinates.
        addDelegate(child, expandedSize.top, expandedSize.left, expandedSize.bottom, expandedSize.right);
    }

    public void clearDelegates() {
        delegates.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        boolean result = false;
        for (TouchDelegate delegate : delegates) {
            // TouchDelegate.onTouchEvent may change the event's location, so the original point is
            // restored before each delegate. Every delegate sees the event, and the result is true
            // if any of them handled it.
            motionEvent.setLocation(x, y);
            result = result | delegate.onTouchEvent(motionEvent);
        }
        return result;
    }

}
