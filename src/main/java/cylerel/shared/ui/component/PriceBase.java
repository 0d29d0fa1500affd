package cylerel.shared.ui.component;

import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the wheel panels of the wheel dialogs (price, quantity, text): the panel's container,
 * its current value, and whether it takes input.
 */
public abstract class PriceBase {
    private final ViewGroup m_container;
    private boolean m_active = true;

    protected PriceBase(ViewGroup container) {
        m_container = container;
    }

    public ViewGroup getContainer() {
        return m_container;
    }

    public View findView(int id) {
        return m_container != null ? m_container.findViewById(id) : null;
    }

    /**
     * The value the panel shows (Double for price wheels, String for text wheels).
     */
    public abstract Object getValue();

    /**
     * Takes what the user typed into the value; the default panel has no typing.
     */
    public void applyChanges() {
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
        if (m_container != null) {
            m_container.setEnabled(active);
            m_container.setAlpha(active ? 1f : 0.5f);
        }
    }
}
