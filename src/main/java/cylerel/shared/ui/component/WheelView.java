/*
 * Scrollable picker that reuses a fixed set of text rows over an adapter's items. It keeps the
 * content scrolled near a computed center and shifts row labels whenever the scroll passes a full
 * row. Touch handling moves a small state machine from down to drag to fling. Drags and fling
 * frames both feed scrollByOffset, which either scrolls within one row of center or calls
 * updateItems to move the adapter's current index and re-center. When scrolling goes idle,
 * setScrollState snaps to the nearest row and notifies listeners. Subclasses supply the rows,
 * paints and highlight through abstract hooks.
 */
package cylerel.shared.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import resources.ColorIds2;
import resources.ColorResIds;
import resources.DimenResIds;
import resources.LayoutIds;

import utils.NumberUtils;

public abstract class WheelView extends ScrollView {

    /**
     * A zero resource id leaves highlightDrawable null, which makes onDraw skip drawHighlight.
     */
    public int backgroundDrawableRes = 0;
    public TextPaint itemPaint;
    public TextPaint measurePaint;
    /**
     * Touch states; touchScroll marks a running fling, which FlingRunnable.run checks on every
     * frame.
     */
    private static final int touchNothing = -1;
    private static final int touchDown = 0;
    private static final int touchPress = 1;
    private static final int touchHeld = 2;
    private static final int touchDrag = 3;
    private static final int touchScroll = 4;
    /**
     * Scroll states; setScrollState acts only on a change of state, and a move to idle triggers
     * the snap to center.
     */
    private static final int scrollStateIdle = 0;
    private static final int scrollStateDragging = 1;
    private static final int scrollStateSettling = 2;
    public Drawable highlightDrawable;
    public int textSize;
    public int textWidth = 0;
    public int extraSpace = 0;
    public int[] gradientColors;
    public int edgePadding;
    public int textPadding;
    public int paddingStart;
    public int paddingEnd;
    public int minFlingVelocity;
    public int maxVelocity;
    public int touchSlop;
    public int touchState = touchNothing;
    /**
     * Movement already consumed by the slop check when a drag starts; it is subtracted from later
     * drag deltas so the content does not jump.
     */
    public int dragOffset;
    /**
     * Last y used for a drag step. Integer.MIN_VALUE means no step has been taken yet, so the
     * first step uses the whole delta.
     */
    public int lastDragY;
    public int touchDownY;
    public VelocityTracker velocityTracker;
    /**
     * Row text views in layout order, top first; updateItems relabels them by position.
     */
    public ArrayList itemViews = new ArrayList();
    public FlingRunnable flingRunnable;
    public Runnable pressRunnable;
    /**
     * Starts idle, so an idle request made before any drag does nothing.
     */
    public int previousState = scrollStateIdle;
    public int backgroundRes;
    /**
     * visibleItems plus two rows. When the view is visibleItems rows tall, this leaves one hidden
     * row above the visible area and one below it.
     */
    public int itemViewCount;
    public int visibleItems = 5;
    public final List scrollListeners = new LinkedList();
    public LinearLayout contentLayout;
    public WheelAdapter adapter = null;

    public int itemHeight;
    public GradientDrawable topShadow;
    public GradientDrawable bottomShadow;
    /**
     * Scroll offset that centers the rows in the view, recomputed in updateItems from the row
     * height, the row count and the view height.
     */
    public int centerScrollY;

    /**
     * getView returns the root that is added to the layout and given click listeners; getTextView
     * returns the TextView whose text the wheel sets. The one-argument constructor uses the same
     * view for both.
     */
    public static class ItemViewHolder {
        public final View textView;
        public final TextView view;

        public ItemViewHolder(TextView textView) {
            this(textView, textView);
        }

        public ItemViewHolder(TextView view, View textView) {
            this.view = view;
            this.textView = textView;
        }

        public View getView() {
            return textView;
        }

        public TextView getTextView() {
            return view;
        }
    }

    public class FlingRunnable implements Runnable {

        public int lastFlingY;
        public Scroller scroller = new Scroller(getContext());

        public void startFling(int velocityY) {
            // The start y sits at the end of the range the fling moves away from, so the scroller
            // has room to move. Negative velocities start at Integer.MAX_VALUE and move down;
            // others start at 0.
            lastFlingY = velocityY < 0 ? Integer.MAX_VALUE : 0;
            scroller.fling(0, lastFlingY, 0, velocityY, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            touchState = touchScroll;
            post(this);
        }

        public void run() {
            if (touchState != touchScroll)
                return;
            Scroller scroller = this.scroller;
            boolean flag = scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            // Per-frame movement is the change in scroller y, limited to one view height.
            int delta = lastFlingY - currY;
            if (delta > 0)
                delta = Math.min(getHeight(), delta);
            else
                delta = Math.max(-getHeight(), delta);
            scrollByOffset(delta, delta);
            if (flag) {
                invalidate();
                lastFlingY = currY;
                post(this);
            } else {
                // When the scroller finishes, going idle snaps the wheel to the nearest row.
                onFlingEnd();
            }
        }

        public final void onFlingEnd() {
            touchState = touchNothing;
            setScrollState(scrollStateIdle);
        }
    }

    public final class PressRunnable implements Runnable {

        public void run() {
            if (touchState == touchDown) {
                touchState = touchPress;
                touchState = touchHeld;
            }
        }
    }

    public WheelView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * The paint takes the row's typeface before it is copied into the row, so every row shares the
     * wheel's size and color without losing its own font.
     */
    public void addItemView(ItemViewHolder holder) {
        TextView textView = holder.getTextView();
        itemViews.add(textView);
        itemPaint.setTypeface(textView.getTypeface());
        textView.getPaint().set(itemPaint);
        contentLayout.addView(holder.getView());
    }

    public void addScrollListener(ScrollListener scrollListener) {
        scrollListeners.add(scrollListener);
    }

    public abstract int getCenterOffset();

    public abstract ItemViewHolder createItemHolder(LayoutInflater layoutInflater);

    public abstract TextPaint createItemPaint(int size);

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public abstract void drawHighlight(Canvas canvas);

    public abstract void drawForeground(Canvas canvas);

    /**
     * Also records the first row's measured height as itemHeight, or 0 when there are no rows. The
     * result is that height times visibleItems, but at least the suggested minimum.
     */
    private int getDesiredHeight() {
        int itemHeight = 0;
        View tmpView = contentLayout.getChildAt(0);
        if (tmpView != null) {
            itemHeight = tmpView.getMeasuredHeight();
        }
        this.itemHeight = itemHeight;
        return Math.max(itemHeight * visibleItems, getSuggestedMinimumHeight());
    }

    private int getMaxTextLength() {
        WheelAdapter adapter = getAdapter();

        if (adapter == null) {
            return 0;
        }

        // An adapter length above zero wins; otherwise the longest item near the current index is
        // measured.
        int adapterLength = adapter.getMaxTextLength();
        if (adapterLength > 0) {
            return adapterLength;
        }

        String maxText = null;
        // Example: with visibleItems 5 and current index 10, items 8 through 14 are scanned,
        // bounded by the item count.
        int addItems = visibleItems / 2;
        int startIndex = adapter.getCurrentIndex();
        int startPos = Math.max(startIndex - addItems, 0);

        for(int i = startPos; i < Math.min(visibleItems + startIndex, adapter.getItemsCount()); ++i) {
            String text = adapter.getItem(i);
            if (text != null
                    && (maxText == null || maxText.length() < text.length())) {
                maxText = text;
            }
        }

        return maxText != null ? maxText.length() : 0;
    }

    public List getItemViews() {
        return itemViews;
    }

    /**
     * Starts a drag only once the movement exceeds the touch slop. It remembers that movement in
     * dragOffset and stops parents from intercepting the gesture.
     */
    public final boolean startDragIfNeeded(int y) {
        if (Math.abs(y) > touchSlop) {
            touchState = touchDrag;
            dragOffset = y;
            setScrollState(scrollStateDragging);
            requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each object is created once and cached, so later changes to text size or colors do not reach
     * paints already made.
     */
    public final void ensurePaints() {
        if (measurePaint == null) {
            measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
            measurePaint.setTextSize(textSize);
        }

        if (itemPaint == null) {
            itemPaint = WheelView.this.createItemPaint(textSize);
        }

        if (highlightDrawable == null && backgroundDrawableRes != 0) {
            highlightDrawable = AppCompatResources.getDrawable(getContext(), backgroundDrawableRes);
        }
        if (topShadow == null) {
            topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        }
        if (bottomShadow == null) {
            bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        }

        int itemBackgroundRes;
        // Integer.MAX_VALUE means no background; any other value is applied on every call.
        if ((itemBackgroundRes = backgroundRes) != Integer.MAX_VALUE) {
            setBackgroundResource(itemBackgroundRes);
        }
    }

    /**
     * loadResources must run before ensurePaints so the text size, gradient colors and resource
     * ids are set when the paints and drawables are built. A subclass override of loadResources
     * runs here, before the subclass constructor body.
     */
    public void initView(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // The fling speed is capped at one sixth of the platform maximum.
        maxVelocity = configuration.getScaledMaximumFlingVelocity() / 6;
        loadResources(context.getResources());
        contentLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.wheelContent, null, false);
        WheelView.this.setFocusable(false);
        WheelView.this.setFadingEdgeLength(0);
        addView(contentLayout);
        setVerticalScrollBarEnabled(false);
        ensurePaints();
        WheelView.this.setFillViewport(true);
    }

    public final int measureWidth(int measureSpec, int measureMode) {
        ensurePaints();

        int maxTextLength = getMaxTextLength();
        if (maxTextLength > 0) {
            // Width assumes every character is as wide as "0". Example: 6 characters at 9.3 px per
            // digit give 6 × 10 = 60 px before padding.
            textWidth = (int) ((float) maxTextLength * (float) Math.ceil(Layout.getDesiredWidth("0", measurePaint)));
        } else {
            textWidth = 0;
        }

        textWidth += textPadding;
        extraSpace = 0;

        // the width is split only when it is fixed or smaller than desired
        boolean adjustSpaceForMeasure = true;

        if (measureMode != MeasureSpec.EXACTLY) {
            int desiredWidth = Math.max(textWidth + paddingStart + paddingEnd, getSuggestedMinimumWidth());
            // An unspecified mode, or an at-most limit that fits the desired width, takes the
            // desired width and skips the split.
            if (measureMode != MeasureSpec.AT_MOST || measureSpec >= desiredWidth) {
                adjustSpaceForMeasure = false;
                measureSpec = desiredWidth;
            }
        }

        if (adjustSpaceForMeasure) {
            int space = measureSpec - edgePadding - paddingStart - paddingEnd;
            if (space <= 0) {
                extraSpace = 0;
                textWidth = 0;
            }

            if (extraSpace > 0) {
                textWidth = (int) ((double) textWidth * space / (textWidth + extraSpace));
                extraSpace = space - textWidth;
            } else {
                // Text width becomes the spec minus both side paddings. Example: a spec of 200
                // with edge 8 and sides of 12 each gives space 168 and textWidth 176.
                textWidth = edgePadding + space;

            }

        }

        // Returns the spec unchanged when it was split; otherwise returns the desired width.
        return measureSpec;
    }

    /**
     * Discards all rows and inflates visibleItems + 2 new ones through createItemHolder and
     * addItemView; their labels stay unset until updateItems runs.
     */
    public final void rebuildItems() {
        contentLayout.removeAllViews();
        itemViews.clear();
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemViewCount = visibleItems + 2;
        for (int i = 0;  i < itemViewCount; i++) {
            addItemView(createItemHolder(layoutInflater));
        }
    }

    /**
     * Cancels a pending fling frame and ends the fling through onFlingEnd, then recomputes the
     * center and relabels every row at zero offset.
     */
    public void resetScroll() {
        Runnable runnable = flingRunnable;
        if (runnable != null) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(flingRunnable);
            }
            flingRunnable.onFlingEnd();
        }
        updateItems(0, 0);
    }

    public void loadResources(Resources res) {
        setTextSize((int) res.getDimension(DimenResIds.wheelTextSize));
        textPadding = (int) res.getDimension(DimenResIds.wheelTextPadding);
        paddingEnd = paddingStart = (int) res.getDimension(DimenResIds.wheelSidePadding);
        edgePadding = (int) res.getDimension(DimenResIds.wheelEdgePadding);
        // Colors for the top and bottom shadows, which ensurePaints builds later.
        gradientColors = new int[]{
                res.getColor(ColorResIds.wheelShadowStart),
                res.getColor(ColorResIds.wheelShadowEnd),
                res.getColor(ColorResIds.wheelShadowEnd)
        };
        setBackgroundRes(ColorIds2.wheelBackground);
        setBackgroundDrawableRes(ColorIds2.wheelHighlight);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlightDrawable != null) {
            drawHighlight(canvas);
        }
        drawForeground(canvas);
    }

    /**
     * Only decides whether to take over the gesture. A down is recorded and passed on to the
     * children, so row clicks still work. A move past the slop returns true, so later events reach
     * onTouchEvent as a drag.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down during a fling keeps the fling state, so onTouchEvent can catch the
                // fling.
                if (touchState != touchScroll) {
                    touchDownY = y;
                    touchState = touchDown;
                }
                lastDragY = Integer.MIN_VALUE;
                return false;

            case MotionEvent.ACTION_MOVE:
                if ((touchState == touchDown) && startDragIfNeeded(y - touchDownY))
                    return true;
                break;

            case MotionEvent.ACTION_UP:
                touchState = touchNothing;
                setScrollState(scrollStateIdle);
                return false;

            default:
                break;
        }
        return false;
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = measureWidth(MeasureSpec.getSize(widthMeasureSpec), measureMode);
        contentLayout.setMinimumWidth(width);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        measureChild(contentLayout, widthMeasureSpec, heightMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int oldHeight = itemHeight;
        // Without an exact height, the wheel asks for visibleItems rows, capped by an at-most
        // limit.
        if (heightMeasureMode != MeasureSpec.EXACTLY) {
            int desiredHeight = getDesiredHeight();
            if (heightMeasureMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(desiredHeight, measuredHeight);
            } else {
                measuredHeight = desiredHeight;
            }
        }
        setMeasuredDimension(width, measuredHeight);
        // A changed row height moves the center, so the rows are relabelled and re-centered.
        if (oldHeight != itemHeight) {
            updateItems(0, 0);
        }

    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The center depends on the view height, so any size change re-centers the wheel.
        resetScroll();
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Normal down: a press check is posted after the tap timeout.
                if (touchState != touchScroll) {
                    touchState = touchDown;
                    if (pressRunnable == null) {
                        pressRunnable = new PressRunnable();
                    }
                    postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
                } else {
                    // Down during a fling: switching the state away from touchScroll stops the
                    // fling's next frame, and the drag continues from here with no slop.
                    if (event.getEdgeFlags() != 0) {
                        return false;
                    }
                    touchState = touchDrag;
                    dragOffset = 0;
                    setScrollState(scrollStateDragging);
                }
                touchDownY = eventY;
                lastDragY = Integer.MIN_VALUE;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int deltaY = eventY - touchDownY;
                switch (touchState) {
                    case touchDown:
                    case touchPress:
                    case touchHeld:
                        startDragIfNeeded(deltaY);
                        break;
                    case touchDrag:
                        if (eventY != lastDragY) {
                            // The slop movement that started the drag is removed. Each step
                            // scrolls by the y change since the last step, or by the whole
                            // remaining delta on the first step.
                            deltaY -= dragOffset;
                            scrollByOffset(deltaY, lastDragY != Integer.MIN_VALUE ? eventY - lastDragY : deltaY);
                            lastDragY = eventY;
                        }
                    default:
                        break;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                switch (touchState) {
                    case touchDown:
                    case touchPress:
                    case touchHeld:
                        touchState = touchNothing;
                        break;
                    case touchDrag:
                        // Velocity is in pixels per second, capped at maxVelocity. It is negated
                        // for the fling so that a fling moves the content in the same direction as
                        // a drag.
                        velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                        int velocityY = (int) velocityTracker.getYVelocity();
                        if (Math.abs(velocityY) > minFlingVelocity) {
                            if (flingRunnable == null) {
                                flingRunnable = new FlingRunnable();
                            }
                            flingRunnable.startFling(-velocityY);
                            setScrollState(scrollStateSettling);
                        } else {
                            // Too slow to fling: the wheel goes idle, which snaps it to the
                            // nearest row.
                            touchState = touchNothing;
                            setScrollState(scrollStateIdle);
                        }
                    default:
                        break;
                }
                // The tracker is recycled after every up and cancel, and obtained again on the
                // next event.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                touchState = touchNothing;
                setScrollState(scrollStateIdle);
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }

    /**
     * On becoming idle, an offset of more than half a row from center moves one row toward the
     * scrolled side. Example: row 40, center 40, scrollY 15 gives distance 25 > 20. The index
     * advances by 1 and the scroll jumps to 55, which shows the same picture, before smoothly
     * scrolling back to 40.
     */
    public final void setScrollState(int state) {
        if (state != previousState) {
            if (state == scrollStateIdle) {
                int scrollHeight = getScrollY();
                int distance = Math.abs(scrollHeight - centerScrollY);
                int visibleCenter = itemHeight >> 1;
                if (distance > visibleCenter) {
                    int next = scrollHeight > centerScrollY ? -1 : 1;
                    updateItems((itemHeight - distance) * next, next);
                }
                notifyScrollListeners(0, 0);
                smoothScrollTo(0, centerScrollY);
            }
            previousState = state;
        }
    }

    /**
     * scrollY is the pixel offset kept from center and distance is the number of items to move the
     * current index. The index is clamped to 0..getItemsCount() - visibleItems (at least 0).
     */
    public final void updateItems(int scrollY, int distance) {
        // Example: 7 rows of 40 px in a 200 px view give center (280 - 200) / 2 = 40.
        centerScrollY = ((itemHeight * itemViewCount) - getHeight()) / 2;
        int startIndex;
        int endIndex;
        startIndex = 0;
        int itemChange = 0;
        endIndex = itemViewCount;
        if (distance != 0) {
            // The index is clamped to 0..itemsCount - visibleItems; itemChange is the move
            // actually made, which at the ends can be smaller than distance.
            int newIndex = NumberUtils.clamp(adapter.getCurrentIndex() + distance, 0, Math.max(0, adapter.getItemsCount() - visibleItems));
            itemChange = newIndex - adapter.getCurrentIndex();
            adapter.setCurrentIndex(newIndex);
            // Rows whose new label already sits in a neighbour copy that text. With itemChange 1,
            // rows 6 down to 1 each take the text of the row above, and only row 0 is fetched from
            // the adapter below.
            if (itemChange > 0) {
                endIndex = Math.min(itemChange, itemViewCount);

                for(int i = itemViewCount - 1; i >= endIndex; --i) {
                    TextView itemView = (TextView) itemViews.get(i);
                    CharSequence text = itemView.getText();
                    TextView nextView = (TextView) itemViews.get(i - itemChange);
                    itemView.setText(nextView.getText());
                    itemView.requestLayout();
                }
            } else if (itemChange < 0) {
                // When moving back, each row copies from the row -itemChange below it, and only
                // the bottom -itemChange rows are refilled from the adapter.
                startIndex = Math.max(0, itemViewCount + itemChange);

                for(int i = 0; i < startIndex; ++i) {
                    TextView itemView = (TextView) itemViews.get(i);
                    CharSequence text = itemView.getText();
                    TextView nextView = (TextView) itemViews.get(i - itemChange);
                    itemView.setText(nextView.getText());
                    itemView.requestLayout();
                }
            }
        }

        int adapterIndex = adapter.getCurrentIndex();

        int offset = getCenterOffset();
        for(int i = startIndex; i < endIndex; ++i) {
            // Row i shows item currentIndex - i + getCenterOffset(); positions outside the adapter
            // show an empty label.
            int adapterPos = adapterIndex - i + offset;
            String label = "";
            if (adapterPos >= 0 && adapterPos < adapter.getItemsCount()) {
                label = adapter.getItem(adapterPos);
            }

            TextView itemView = (TextView) itemViews.get(i);
            itemView.getText();
            itemView.setText(label);
            itemView.requestLayout();
        }

        // scrollY keeps the leftover pixel offset, so the content does not jump when rows are
        // relabelled.
        scrollTo(0, centerScrollY + scrollY);
    }

    public void notifyScrollListeners(int start, int visibleCount) {
        Iterator iterator = scrollListeners.iterator();
        while (iterator.hasNext()) {
            ScrollListener scrollListener = (ScrollListener) iterator.next();
            scrollListener.onScrolled(this, start, visibleCount);
        }
    }

    /**
     * At index 0, movement toward lower indices pins the scroll to center; at the last full page,
     * movement toward higher indices does too.
     */
    public final void scrollByOffset(int scrollOffset, int offset) {
        int scrollPos = getScrollY();
        scrollPos -= offset;
        if ((adapter.getCurrentIndex() == 0) && (scrollPos > centerScrollY) ||
                ((adapter.getCurrentIndex() + visibleItems) == adapter.getItemsCount()) && (scrollPos < centerScrollY)) {
            scrollTo(0, centerScrollY);
            return;
        }
        int scrollAmount = centerScrollY - scrollPos;
        // A move of a full row or more in either direction converts into whole rows plus a pixel
        // remainder. Example: row 40, center 40, scrollPos -5 gives amount 45, so 1 row with
        // remainder 5. updateItems(-5, 1) then lands on scroll 35, the same picture one row later.
        if ((scrollPos >= (centerScrollY + itemHeight)) || (scrollPos < (centerScrollY - itemHeight))) {
            if (itemHeight > 0) {
                int numItems = scrollAmount / itemHeight;
                int remainder = scrollAmount % itemHeight;
                updateItems(-remainder, numItems);
            }
        } else {
            scrollTo(0, scrollPos);
        }
    }

    /**
     * Only stores the adapter and redraws; the labels refresh on the next updateItems.
     */
    public void setAdapter(WheelAdapter wheelAdapter) {
        adapter = wheelAdapter;
        invalidate();
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public void setBackgroundDrawableRes(int backgroundDrawableRes) {
        this.backgroundDrawableRes = backgroundDrawableRes;
    }

    /**
     * Changing the count rebuilds all rows.
     */
    public void setVisibleItems(int i) {
        visibleItems = i;
        rebuildItems();
        invalidate();
    }

    public Drawable getHighlightDrawable() {
        return highlightDrawable;
    }

    public int getItemViewCount() {
        return itemViewCount;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public void setPaddingEnd(int paddingEnd) {
        this.paddingEnd = paddingEnd;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** The height of an item row (until the rows are measured again). */
    public void setItemHeight(float height) {
        itemHeight = (int) height;
        requestLayout();
    }

    /** The padding of an item's text. */
    public void setItemPadding(int padding) {
        textPadding = padding;
    }
}
