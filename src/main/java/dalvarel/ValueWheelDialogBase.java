/*
 * Abstract SimpleWheelDialog that adds the OnValueSetListener callback type and passes every
 * constructor argument through unchanged.
 */
package dalvarel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

public abstract class ValueWheelDialogBase extends SimpleWheelDialog {

    public interface OnValueSetListener {
        public void onValueSet(DialogInterface owner, Double newValue);
    }

    public ValueWheelDialogBase(Activity owner, Intent intent, PopupWheelDialog.ValueListener listener, ViewGroup container, View anchor) {
        super(owner, intent, listener, container, anchor);
    }

}
