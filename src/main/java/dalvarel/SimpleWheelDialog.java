/*
 * Popup wheel dialog positioned next to an anchor view, whose ListenableWheel reports confirm and
 * dismiss through wheelListener. loadIntent reads the PriceLadder passed under the init_info
 * extra, sets its display mode to the number of rows that fit the screen, and hands it to the
 * wheel. Subclasses change the row count by overriding getScreenHeight or getExtraPadding.
 */
package dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cylerel.shared.ui.component.ListenableWheel;
import cylerel.shared.ui.component.PriceBase;
import cylerel.shared.ui.component.PriceLadder;
import cylerel.shared.util.BaseUIUtil;

import resources.DimenResIds;
import resources.LayoutIds;

import strings.ResourceStrings;

public class SimpleWheelDialog extends PopupWheelDialog {

    public interface CallbackListener {
        public void onConfirm();
        public void onDismiss();
    }

    /**
     * onConfirm calls onCommit directly, so commit's applyChanges step does not run on this path.
     */
    public final CallbackListener wheelListener = new CallbackListener() {
        @Override
        public void onConfirm() {
            onCommit();
        }

        @Override
        public void onDismiss() {
            dismiss();
        }
    };

    public SimpleWheelDialog(Activity owner, Intent intent, ValueListener listener, ViewGroup container, View anchor) {
        super(owner, intent, listener);
        // The call from loadIntent during the super constructor found wheelListener still null,
        // since field initializers run only after super returns, so the listener is attached here.
        attachListener();
        Window window = getWindow();
        BaseUIUtil.positionWindow(window, anchor, -2, container, paddingPx);
        // Any touch that reaches the decor view dismisses the dialog and is consumed.
        window.getDecorView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });
    }

    @Override
    public ViewGroup createContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (ViewGroup) inflater.inflate(LayoutIds.simpleWheelLayout, null);
    }

    @Override
    public void bindWheel(ViewGroup mainLayoutContainer) {
        ListenableWheel wheel = new ListenableWheel(mainLayoutContainer);
        setWheel(wheel);
    }

    @Override
    public void prepareCommit() {
        //nothing
    }

    @Override
    public void initWheel(ViewGroup mainLayoutContainer) {
        //nothing
    }

    @Override
    public void loadIntent(Intent intent) {
        ListenableWheel wheel = (ListenableWheel) getWheelPanel();
        if (wheel == null) {
            return;
        }
        // number of wheel rows that fit into the available height
        int maxHeight = getScreenHeight(intent);
        // Integer division, minus one row: with a 1920 px height and a 78 px row, 1920 / 78 = 24
        // gives 23 rows; the intent must carry a ladder under the init_info key.
        double maxItems = maxHeight / getContentWidth() - 1;
        PriceLadder ladder = intent.getParcelableExtra("cylerel.activity.dalvarel.init_info");
        ladder.setDisplayMode((int) maxItems);
        wheel.setLadder(ladder);
        attachListener();
    }

    public final void attachListener() {
        PriceBase wheel = getWheelPanel();
        if (wheel == null || wheelListener == null) {
            return;
        }
        ((ListenableWheel) wheel).setListener(wheelListener);
    }

    public int getContentWidth() {
        // Height of one wheel row: the text size times 1.45 plus the extra padding on both sides,
        // so a 40 px text with 10 px padding gives 58 + 20 = 78 px.
        return (int)(ResourceStrings.getDimensionPx(DimenResIds.textSize) * 1.45) + ResourceStrings.getDimensionPx(getExtraPadding()) * 2;
    }

    public int getExtraPadding(){
        return DimenResIds.extraPadding;
    }

    public int getScreenHeight(Intent intent) {
        // Uses the owner activity's metrics when there is one, otherwise the dialog's context.
        DisplayMetrics metrics = BaseUIUtil.getDisplayMetrics(getOwnerActivity() != null ? getOwnerActivity() : getContext());
        return metrics.heightPixels;
    }

    public static final int paddingPx;
    public static TextPaint measurePaint;

    static {
        // Read once when the class loads and shared by all instances.
        paddingPx = ResourceStrings.getDimensionPx(DimenResIds.popupOffset);

        measurePaint = new TextPaint();
        measurePaint.setTextSize(ResourceStrings.getDimensionPx(DimenResIds.textSize));
    }

}
