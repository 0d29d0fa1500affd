package state;

import control.StateController;

/** The state of the logged in session; cleared when a new login starts. */
public class SessionStateHolder implements StateController {

    private volatile Object m_state;

    public Object get() {
        return m_state;
    }

    @Override
    public void reset() {
        m_state = null;
    }
}
