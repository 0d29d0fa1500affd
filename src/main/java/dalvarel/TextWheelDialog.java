/*
 * Wheel dialog around a TextWheel that shows a value caption and, when enabled, a cash/shares
 * switch. applyConfig pushes the listener, label, shares flag and enabled flag into the wheel. It
 * runs after construction and again after reinitialize, which replaces the wheel in the same
 * container while keeping the user's cash setting.
 */
package dalvarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cylerel.shared.ui.component.CashSwitchView;
import cylerel.shared.ui.component.ListenableWheel;
import cylerel.shared.ui.component.TextWheel;

import resources.LayoutIds;
import resources.ViewIds;

public class TextWheelDialog extends ValueWheelDialogBase {

    public final CashSwitchView.Listener editorSettings;
    public final String label;
    public final boolean sharesSwitch;
    public final boolean cashSwitch;
    /**
     * Not final because reinitialize updates it; the switch state is set only while it is true.
     */
    public boolean enabled;

    public TextWheelDialog(Activity owner, Intent intent, PopupWheelDialog.ValueListener listener, ViewGroup container, View anchor, CashSwitchView.Listener es, String label, boolean enabled, boolean cashSwitch, boolean sharesSwitch) {
        super(owner, intent, listener, container, anchor);
        this.editorSettings = es;
        this.label = label;
        this.sharesSwitch = sharesSwitch;
        this.cashSwitch = cashSwitch;
        this.enabled = enabled;
        applyConfig();
        TextWheel wheel = (TextWheel) getWheelPanel();
        if (enabled) {
            wheel.setSwitchState(cashSwitch, sharesSwitch);
        }
    }

    public void reinitialize(Intent intent, String value, boolean enabled, boolean active) {
        this.enabled = enabled;
        // the switch the user just set, kept for the new wheel
        boolean cash = ((TextWheel) getWheelPanel()).isCashMode();
        ViewGroup mainLayoutContainer = (ViewGroup) getDialogView().findViewById(ViewIds.contentContainer);
        // Builds a new wheel in the content container; the value, ladder, listener and
        // configuration are then applied to that new wheel in turn.
        bindWheel(mainLayoutContainer);
        applyValue(value, active);
        loadIntent(intent);
        ((ListenableWheel) getWheelPanel()).setListener(wheelListener);
        applyConfig();
        if (enabled) {
            ((TextWheel) getWheelPanel()).setSwitchState(cash, sharesSwitch);
        }
    }

    public void setActive(boolean active) {
        getWheelPanel().setActive(active);
    }

    public void applyValue(String valueCaption, boolean isInEditMode) {
        TextWheel wheel = (TextWheel) getWheelPanel();
        wheel.setValueText(valueCaption, isInEditMode);
    }

    @Override
    public ViewGroup createContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (ViewGroup) inflater.inflate(LayoutIds.textWheelLayout, null);
    }

    @Override
    public void bindWheel(ViewGroup mainLayoutContainer) {
        TextWheel wheel = new TextWheel(mainLayoutContainer);
        setWheel(wheel);
    }

    @Override
    public int getScreenHeight(Intent intent) {
        // One row height is reserved, and a second when the intent's cash/shares switch extra is
        // true; with a 1920 px screen and a 78 px row that leaves 1842 or 1764 px.
        int defaultMax = super.getScreenHeight(intent);
        int padding = getContentWidth();
        if (intent == null || !intent.getBooleanExtra("cylerel.activity.dalvarel.qty.cash.shares.switch", false)) {
            return defaultMax - padding;
        }
        return defaultMax - padding*2;
    }

    public final void applyConfig() {
        // The fields read here must be set before this is called, which is why the constructor
        // calls it only after assigning them.
        TextWheel wheel = (TextWheel) getWheelPanel();
        wheel.configure(editorSettings, label, sharesSwitch, enabled);
    }

}
