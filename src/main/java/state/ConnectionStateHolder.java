package state;

import control.StateController;

/** The state of the connection to the server; cleared when a new login starts. */
public class ConnectionStateHolder implements StateController {

    private volatile Object m_state;

    public Object get() {
        return m_state;
    }

    @Override
    public void reset() {
        m_state = null;
    }
}
