/*
 * Base for image screens that hides the nav menu and picks an ImageView scale type from the view
 * and bitmap sizes before setting a bitmap.
 */
package cylerel.activity.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import imaging.ImageAspectUtils;

import cylerel.activity.base.BaseActivity;
import cylerel.shared.activity.base.BaseSubscription;

public abstract class BaseImageActivity<T extends BaseSubscription> extends BaseActivity<T> {
    @Override
    public boolean allowShowNavMenu() { return false; }

    public ImageView.ScaleType calcScaleType(int viewW, int viewH, int origImageW, int origImageH) {
        boolean sameW = origImageW == viewW;
        boolean sameH = origImageH == viewH;
        boolean fitAspect = ImageAspectUtils.fitsAspect(origImageW, origImageH, viewW, viewH);
        // CENTER is chosen when both sizes match exactly, or when the aspect fits, one side
        // matches and the other is smaller. For example, view 100x200 with image 100x150 gives
        // CENTER if fitsAspect accepts it. Otherwise the result is FIT_CENTER when the aspect fits
        // and FIT_XY when it does not.
        return (sameW && sameH) || (fitAspect && ((sameW && origImageH < viewH) || (sameH && origImageW < viewW)))
                ? ImageView.ScaleType.CENTER
                : fitAspect ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY;
    }

    public void setBitmap(Rect cllWorkArea, Bitmap bitmap, ImageView imageView) {
        imageView.setScaleType(calcScaleType(cllWorkArea.width(), cllWorkArea.height(),
                bitmap.getWidth(), bitmap.getHeight()));
        imageView.setImageBitmap(bitmap);
    }
}
