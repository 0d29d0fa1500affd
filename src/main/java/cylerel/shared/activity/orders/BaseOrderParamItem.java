package cylerel.shared.activity.orders;

/**
 * A numeric field of the order ticket (a price or the size): an OrderEntryPresenter over a Double
 * the user types. A typed value becomes the field's value when it is committed (commitText); the
 * change is then reported to the touch listener as a keyboard edit (order entry telemetry counts
 * how the price and size were changed).
 */
public abstract class BaseOrderParamItem extends OrderEntryPresenter<Double> {

    /** How the user changed the field's value. */
    public interface TouchListener {
        void onKeyboard();

        void onDropdown();

        void onSpinner();
    }

    private TouchListener m_touchListener;

    public BaseOrderParamItem(OrderSectionBuilder builder) {
        super(builder);
    }

    public void setTouchListener(TouchListener listener) {
        m_touchListener = listener;
    }

    /** Empty or unparsable text gives null (no value). */
    @Override
    public Double parseValue(String value) {
        String text = normalizeInput(value).replace(",", "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Takes what the user typed into the field as its value. Returns true when that changed the
     * value (the field is then marked edited and the change is reported as a keyboard touch).
     */
    public boolean commitText() {
        OrderEntryFieldSection.FieldTextHolder holder = getTextHolder();
        if (holder == null) {
            return false;
        }
        Double typed = parseValue(holder.getText() != null ? holder.getText().toString() : null);
        Double current = getValue();
        if (typed == null ? current == null : typed.equals(current)) {
            return false;
        }
        setValue(typed);
        setDirty(true);
        if (m_touchListener != null) {
            m_touchListener.onKeyboard();
        }
        return true;
    }
}
