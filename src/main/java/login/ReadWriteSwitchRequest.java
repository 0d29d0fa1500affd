package login;

/**
 * A request to switch the session to another access mode (ControlFlags.READ_WRITE or READ_ONLY);
 * the listener is told once the server switched.
 */
public class ReadWriteSwitchRequest implements ReadWriteSwitchListener {
    public final int mode;
    public final ReadWriteSwitchListener listener;

    public ReadWriteSwitchRequest(int mode, ReadWriteSwitchListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onReadWriteSwitch() {
        if (listener != null) {
            listener.onReadWriteSwitch();
        }
    }
}
