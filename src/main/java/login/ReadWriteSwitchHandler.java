package login;

import commands.Command;

import messages.AccountMessage;

/**
 * Handles the server's access mode switch: any switch message (the answer to a switch request, or
 * one the server sends on its own) tells the listener. It stays registered for later switches.
 */
public class ReadWriteSwitchHandler implements Command {
    public final ReadWriteSwitchListener listener;

    public ReadWriteSwitchHandler(ReadWriteSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(AccountMessage message) {
        if (listener != null) {
            listener.onReadWriteSwitch();
        }
    }

    @Override
    public void onError(String error) {
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
