package s1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.contract.ConidExchange;
import combo.ComboLeg;

/**
 * The legs picked in the option chain's strategy builder (contract and signed ratio: +1 bought,
 * -1 sold), told to the listeners on every change: the changed leg, the new count and the
 * combo state it makes.
 */
public class LegsHolder {

    public interface ComboLegsListener {
        void onLegUpdated(int legId);

        void onStateChanged(ComboState state);

        void onLegCountChanged(int count);
    }

    private final List<ComboLeg> m_legs = new ArrayList<>();
    private final List<ComboLegsListener> m_listeners = new CopyOnWriteArrayList<>();

    public void addListener(ComboLegsListener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(ComboLegsListener listener) {
        m_listeners.remove(listener);
    }

    /** The legs, in the order they were picked (a copy). */
    public synchronized List<ComboLeg> getLegs() {
        return Collections.unmodifiableList(new ArrayList<>(m_legs));
    }

    public synchronized boolean hasLegs() {
        return !m_legs.isEmpty();
    }

    public synchronized int indexOf(ConidExchange contract) {
        for (int i = 0; i < m_legs.size(); i++) {
            if (m_legs.get(i).getContract().encode().equals(contract.encode())) {
                return i;
            }
        }
        return -1;
    }

    /** Adds the contract as a leg with the ratio, or takes it out when it already is one; true when added. */
    public boolean toggleLeg(ConidExchange contract, double ratio) {
        boolean added;
        int legId;
        synchronized (this) {
            legId = indexOf(contract);
            if (legId >= 0) {
                m_legs.remove(legId);
                added = false;
            } else {
                m_legs.add(new ComboLeg(contract, ratio));
                legId = m_legs.size() - 1;
                added = true;
            }
        }
        notifyChanged(legId);
        return added;
    }

    /** The leg's ratio changed (e.g. bought instead of sold). */
    public void setRatio(int legId, double ratio) {
        synchronized (this) {
            if (legId < 0 || legId >= m_legs.size()) {
                return;
            }
            m_legs.set(legId, new ComboLeg(m_legs.get(legId).getContract(), ratio));
        }
        for (ComboLegsListener l : m_listeners) {
            l.onLegUpdated(legId);
        }
    }

    public void removeLeg(int legId) {
        synchronized (this) {
            if (legId < 0 || legId >= m_legs.size()) {
                return;
            }
            m_legs.remove(legId);
        }
        notifyChanged(legId);
    }

    public void clear() {
        synchronized (this) {
            if (m_legs.isEmpty()) {
                return;
            }
            m_legs.clear();
        }
        notifyChanged(-1);
    }

    private void notifyChanged(int legId) {
        int count;
        synchronized (this) {
            count = m_legs.size();
        }
        for (ComboLegsListener l : m_listeners) {
            l.onLegUpdated(legId);
            l.onLegCountChanged(count);
            l.onStateChanged(ComboState.of(count));
        }
    }
}
