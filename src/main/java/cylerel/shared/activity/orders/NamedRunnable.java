package cylerel.shared.activity.orders;

import util.StringUtils;

/**
 * A Runnable identified by its name (for logs and for finding a posted task again): runnables
 * with equal names are equal. The same class as BaseOrderEditFragment's nested NamedRunnable.
 */
public abstract class NamedRunnable implements Runnable {
    public final String m_name;

    public NamedRunnable(String name) {
        m_name = name;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof NamedRunnable)) {
            return false;
        }
        return StringUtils.stringsEqual(((NamedRunnable) other).m_name, m_name);
    }

    @Override
    public int hashCode() {
        return m_name != null ? m_name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
