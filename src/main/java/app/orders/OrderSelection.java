/*
 * Keeps the selected order ids in the order they were picked, in a synchronized set that ignores
 * null. getSelectedIds returns that live set itself, so callers see later changes and must lock on
 * it while iterating.
 */
package app.orders;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The orders picked in a live orders list, by order id.
 */
public class OrderSelection {
    private final Set<Long> m_selectedIds = Collections.synchronizedSet(new LinkedHashSet<>());

    public void select(Long orderId) {
        if (orderId != null) {
            m_selectedIds.add(orderId);
        }
    }

    public void deselect(Long orderId) {
        m_selectedIds.remove(orderId);
    }

    public void clear() {
        m_selectedIds.clear();
    }

    public Set<Long> getSelectedIds() {
        return m_selectedIds;
    }
}
