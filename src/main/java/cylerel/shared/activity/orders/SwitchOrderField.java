/*
 * An order-entry field backed by a switch and the row around it, holding a Boolean value. A press
 * on the switch and a tap on the row both store the new value and, unless notification is
 * suspended, report it to the listener. setValueWithoutNotify suspends notification around
 * setValue for changes made in code. Values convert to and from strings through
 * OrderEntryDataHolder's TRUE_VALUE and FALSE_VALUE, with Boolean.parseBoolean as the fallback.
 */
package cylerel.shared.activity.orders;

import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

import util.StringUtils;

public abstract class SwitchOrderField extends OrderEntryPresenter<Boolean> {

    /**
     * While false, user toggles still store the value but are not reported to the listener;
     * setValueWithoutNotify clears it only for the duration of one setValue.
     */
    public boolean notifyEnabled = true;
    public final SwitchCompat switchView;
    public final View rowView;

    public SwitchOrderField(OrderEntryView entryView,
                            int viewId,
                            int rowId,
                            int switchId,
                            int messageId,
                            OrderEntryPresenter.OrderEntryListener listener) {
        // Finds the container by viewId in the entry view, then delegates to the other
        // constructor.
        this(entryView, entryView.findViewById(viewId), rowId, switchId, messageId, listener);
    }

    public SwitchOrderField(OrderEntryView entryView, View container, int rowId, final int switchId, int messageId, OrderEntryPresenter.OrderEntryListener listener) {
        // The switch id also serves as the edit button id, and the field starts with an empty item
        // list.
        super(new OrderSectionBuilder().setActivity(entryView.getActivity()).setItems(new ArrayList<>()).setContainer(container).setEditButtonId(switchId).setMessageViewId(messageId).setListener(listener));
        switchView = (SwitchCompat) getContainer().findViewById(switchId);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Only changes made while the switch is pressed are handled here; setChecked from
                // the row click or from showValue reaches this callback with the switch not
                // pressed and is ignored, so the row's toggle is not handled twice.
                if (v.isPressed()) {
                    setValue(isChecked);
                    // The value is stored before the notify check, so a suppressed change still
                    // updates the field.
                    if (!notifyEnabled) {
                        return;
                    }
                    getListener().onValueChanged(SwitchOrderField.this, isChecked);
                }
            }
        });
        rowView = getContainer().findViewById(rowId);
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row flips the switch's current state and handles the value itself.
                boolean isChecked = !switchView.isChecked();
                switchView.setChecked(isChecked);
                setValue(isChecked);
                if (notifyEnabled) {
                    getListener().onValueChanged(SwitchOrderField.this, isChecked);
                }
            }
        });
    }

    @Override
    public Boolean parseValue(String value) {
        // The TRUE_VALUE and FALSE_VALUE constants are checked first; anything else goes to
        // Boolean.parseBoolean, which gives true only for "true" in any case, so "yes" or null
        // becomes false.
        if (StringUtils.equalsString(value, OrderEntryDataHolder.TRUE_VALUE)) {
            return true;
        }
        if (StringUtils.equalsString(value, OrderEntryDataHolder.FALSE_VALUE)) {
            return false;
        }
        return Boolean.parseBoolean(value);
    }

    @Override
    public String valueToString(Boolean item) {
        return formatValue(item);
    }

    public String formatValue(Boolean value) {
        // Only Boolean.TRUE maps to TRUE_VALUE; false and null both give FALSE_VALUE.
        return StringUtils.equalsObjects(Boolean.TRUE, value) ? OrderEntryDataHolder.TRUE_VALUE : OrderEntryDataHolder.FALSE_VALUE;
    }

    @Override
    public void updateEnabledState() {
        // Both the switch and its row are enabled only when the field is not locked and is
        // editable.
        boolean enable = !isLocked();
        enable = enable && isEditable();
        switchView.setEnabled(enable);
        rowView.setEnabled(enable);
    }

    /**
     * Set value of child view without any notifications
     *
     * @param data if data is boolean, it is set as is,
     *             otherwise its string form is parsed
     */
    public void setValueWithoutNotify(Object data) {
        // A Boolean is stored as given, another non-null value is parsed from its toString, and
        // null becomes false; notification is then switched back on in all cases.
        disableNotify();
        if (data instanceof Boolean) {
            setValue((Boolean) data);
        } else {
            setValue(data != null ? parseValue(data.toString()) : false);
        }
        enableNotify();
    }

    @Override
    public Boolean readValue() {
        // The value is read back from the switch's checked state.
        return switchView.isChecked();
    }

    @Override
    public void showValue(Object data) {
        // The data must be a Boolean.
        setSwitchChecked((Boolean) data);
    }

    public void setSwitchChecked(Boolean param) {
        switchView.setChecked(param);
    }

    public void disableNotify() {
        notifyEnabled = false;
    }

    public void enableNotify() {
        notifyEnabled = true;
    }

}
