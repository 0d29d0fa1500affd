/*
 * Wheel dialog that reports its value to a ValueListener. onCommit runs the subclass's
 * prepareCommit, then passes the wheel's value as a Double to the listener, and skips the listener
 * when no wheel was set. The wheel field is filled by setWheel during construction, and 200 ms
 * after each show a Handler refreshes it.
 */
package dalvarel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import cylerel.shared.ui.component.BaseWheel;
import cylerel.shared.ui.component.PriceBase;

public abstract class PopupWheelDialog extends BaseWheelDialog {

	public interface ValueListener {
		public void onValueSet(DialogInterface dialog, Double newValue);
	}

	public final ValueListener listener;

	public BaseWheel wheel;

	/**
	 * Created with the constructing thread's Looper, so the dialog must be built on a thread that
	 * has one, normally the main thread.
	 */
	public final Handler handler = new Handler();
	public final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (getWheel(PopupWheelDialog.this) != null) {
				getWheel(PopupWheelDialog.this).refresh();
			}
		}
	};

	public PopupWheelDialog(Context context, Intent intent, ValueListener listener) {
		super(context, intent);
		this.listener = listener;
		loadIntent(intent);
	}

	public static BaseWheel getWheel(PopupWheelDialog dialog) {
		return dialog.wheel;
	}

	@Override
	public PriceBase getWheelPanel() {
		return wheel;
	}

	public abstract void prepareCommit();

	public abstract void loadIntent(Intent args);

	@Override
	public void onCommit() {
		prepareCommit();
		if (wheel != null) {
			listener.onValueSet(this, (Double) getWheelPanel().getValue());
		}
	}

	@Override
	public void show() {
		super.show();
		handler.postDelayed(refreshTask, 200L);
	}

	public void setWheel(BaseWheel wheel) {
		this.wheel = wheel;
	}

}
