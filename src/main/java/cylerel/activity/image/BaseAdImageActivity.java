/*
 * Base for image pager screens. It keeps a subscription and a PageFlipper swiper, routes touch,
 * key and menu input to the swiper, and handles image updates around swipe animations. The swiper
 * subclass built in setupSwiper preloads the target page before each move and ignores moves during
 * an animation. An image update that arrives mid-animation is postponed through
 * m_delayImagesUpdate and replayed in onSwiperAnimationEnd, which also cleans up every page except
 * the shown one shortly afterwards. Subclasses supply the subscription and the page indicator, and
 * setupSwiper must run before anything uses m_swiper.
 */
package cylerel.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import control.Control;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.PageFlipper;
import cylerel.shared.ui.RecyclableImageView;
import cylerel.shared.ui.component.LoadingDrawable;
import cylerel.shared.util.BaseUIUtil;

import java.util.ArrayList;

import app.login.AccountSubscriptionKeys;

import theme.ThemeColors;

import ads.AdBrowser;

import utils.LogUtils;

public abstract class BaseAdImageActivity<T extends AdSubscription> extends BaseImageActivity<T> {
    /**
     * Set when an image update arrives during a swipe animation; cleared when the update is
     * finally applied.
     */
    private boolean m_delayImagesUpdate;
    private boolean m_loading;
    protected T m_subscription;
    protected PageFlipper m_swiper;

    static public void applyLoadingDummyColors(TextView tv) {
        Drawable background = Control.isTestBuild()
                ? new LoadingDrawable(ThemeColors.DUMMY_COLOR_A_TEST, ThemeColors.DUMMY_COLOR_B_TEST)
                : new LoadingDrawable(ThemeColors.DUMMY_COLOR_A, ThemeColors.DUMMY_COLOR_B);
        int textColor = Control.isTestBuild() ? ThemeColors.TEXT_COLOR_TEST : ThemeColors.TEXT_COLOR;
        tv.setBackgroundDrawable(background);
        tv.setTextColor(textColor);
    }

    static public void cleanupView(View view) {
        // Only RecyclableImageView pages are recycled; any other view is left untouched.
        if (view instanceof RecyclableImageView) { ((RecyclableImageView) view).recycle(); }
    }

    private ImageView createImageView(Rect bounds, Bitmap bitmap) {
        ImageView imageView = new RecyclableImageView(this);
        setBitmap(bounds, bitmap, imageView);
        return imageView;
    }

    public abstract T createSubscription();

    public AdBrowser getAdBrowser() {
        m_subscription.requestAdBrowser();
        return null;
    }

    public int getCurrentPageIndex() { return m_swiper.getDisplayedPage(); }

    public Rect getImageSize(DisplayMetrics dm) { return new Rect(0, 0, dm.widthPixels, dm.heightPixels); }

    public int getPageCount() { return m_swiper.getPageCount(); }

    @Override
    public T getSubscription() {
        // Falls back to the base lookup until onCreateGuarded has stored a subscription.
        return m_subscription == null ? super.getSubscription() : m_subscription;
    }

    public void onAfterSwiperChange() { updatePageIndicator(); }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // An existing subscription found by locateSubscription is reused, and a new one is created
        // only when none is found. Either way it is registered.
        AdSubscription subscription = (AdSubscription) locateSubscription();
        if (subscription == null) { subscription = createSubscription(); }
        m_subscription = (T) subscription;
        AccountSubscriptionKeys.registerSubscription(subscription);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about_menu, menu);
        return true;
    }

    @Override
    public void onDestroyGuarded() {
        // The null check covers an activity that is destroyed before setupSwiper ran.
        if (m_swiper != null) { removeAllSwiperViews(); }
        super.onDestroyGuarded();
    }

    public void onImagesUpdated() {
        // onSwiperAnimationEnd checks this flag and runs the postponed rebuild; the indicator is
        // still refreshed right away.
        if (m_swiper.isInAnimation()) {
            // defer the update until the swipe animation ends
            LogUtils.logDebug("onImagesUpdated inAnimation -> delayImagesUpdate");
            m_delayImagesUpdate = true;
            updatePageIndicator();
            return;
        }
        m_delayImagesUpdate = false;
        LogUtils.logDebug("onImagesUpdated !inAnimation -> onImagesUpdatedInt");
        onImagesUpdatedInt();
    }

    public void onImagesUpdatedInt() {
        // Rebuilds the pages around the currently displayed index, so the same page stays in view.
        populateImages(getCurrentPageIndex());
        updatePageIndicator();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The swiper gets the key first; only keys it does not consume reach the base class.
        if (m_swiper.onKey(null, keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.next_about_page) {
            m_swiper.showNext();
            return true;
        } else if (itemId == R.id.prev_about_page) {
            m_swiper.showPrevious();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the enabled states follow the current page.
        menu.findItem(R.id.next_about_page).setEnabled(m_swiper.hasNext());
        menu.findItem(R.id.prev_about_page).setEnabled(m_swiper.hasPrevious());
        return true;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // AboutActivity.onCreateGuarded reads this key back to reopen the same page.
        outState.putInt("cylerel.activity.image.aboutPageNumber", getCurrentPageIndex());
    }

    public void onSwiperAnimationEnd() {
        LogUtils.logDebug("onSwiperAnimationEnd delayImagesUpdate=" + m_delayImagesUpdate);
        // Replays an update that onImagesUpdated postponed, now that the animation has ended.
        if (m_delayImagesUpdate) {
            m_delayImagesUpdate = false;
            onImagesUpdatedInt();
        }
        View dispView = m_swiper.getCurrentPage();
        if (dispView != null) {
            // After 50 ms, every page other than the displayed one is cleaned up. The indices are
            // read inside the task, so a page change during the delay is taken into account.
            dispView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentIndex = m_swiper.getDisplayedPage();
                    int viewsCount = m_swiper.getPageCount();
                    LogUtils.logDebug("onSwiperAnimationEnd().post() currentIndex=" + currentIndex + "; viewsCount=" + viewsCount);
                    for (int i = 0; i < viewsCount; i++) {
                        if (currentIndex != i) {
                            View view = m_swiper.getPage(i);
                            LogUtils.logDebug(" cleanupView at index " + i);
                            cleanupView(view);
                        }
                    }
                }
            }, 50);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return m_swiper.onGestureTouch(event); }

    public void populateImages(int pageToShow) {
        getImageSize(BaseUIUtil.getDisplayMetrics(this));
        getAdBrowser();
        // no ad browser is available, so populating always fails
        throw new NullPointerException();
    }

    public void preLoadView(int loadIndex) {
        int viewsCount = m_swiper.getPageCount();
        LogUtils.logDebug("preLoadView(loadIndex=" + loadIndex + ") viewsCount=" + viewsCount + "; currentIndex=" + m_swiper.getDisplayedPage());
        // Out-of-range indices are skipped without loading. Examples are -1 from showPrevious on
        // page 0, or the page count from showNext on the last page.
        if (loadIndex >= 0 && loadIndex < viewsCount) {
            getAdBrowser();
            // no ad browser is available, so loading always fails
            throw new NullPointerException();
        }
    }

    public void removeAllSwiperViews() {
        // Each page is cleaned up before removal, and the cast treats getAllPages as an ArrayList
        // of views.
        for (View view : (ArrayList<View>) m_swiper.getAllPages()) { cleanupView(view); }
        m_swiper.removeAllPages();
    }

    @Override
    public void setBitmap(Rect bounds, Bitmap bitmap, ImageView imageView) {
        // A null bitmap gets the empty drawable instead, since the base setBitmap reads the
        // bitmap's width and height.
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.empty);
        } else {
            super.setBitmap(bounds, bitmap, imageView);
        }
    }

    public void setupSwiper() {
        // onForward does nothing, so only backward flips update the indicator through
        // onAfterSwiperChange.
        PageFlipper.PageFlipListener flipListener = new PageFlipper.PageFlipListener() {
            @Override
            public void onAnimationEnd() { BaseAdImageActivity.this.onSwiperAnimationEnd(); }
            @Override
            public void onBackward() { BaseAdImageActivity.this.onAfterSwiperChange(); }
            @Override
            public void onForward() {}
        };
        m_swiper = new PageFlipper(this, R.id.swipe_ads, flipListener) {
            @Override
            public void gotoPage(int index) {
                // Each move is ignored during an animation. Otherwise the target page is preloaded
                // before the base class moves to it.
                if (!isInAnimation()) {
                    BaseAdImageActivity.this.preLoadView(index);
                    super.gotoPage(index);
                }
            }
            @Override
            public void showNext() {
                if (!isInAnimation()) {
                    // The target is computed from the displayed page; for example, on page 2 this
                    // preloads page 3 before showing it.
                    BaseAdImageActivity.this.preLoadView(BaseAdImageActivity.this.m_swiper.getDisplayedPage() + 1);
                    super.showNext();
                }
            }
            @Override
            public void showPrevious() {
                if (!isInAnimation()) {
                    BaseAdImageActivity.this.preLoadView(BaseAdImageActivity.this.m_swiper.getDisplayedPage() - 1);
                    super.showPrevious();
                }
            }
        };
    }

    public abstract void updatePageIndicator();
}
