package messages;

import commands.Command;

/**
 * A standing command of the connection keyed by its message type: Control.unsetCommand drops the
 * one of that type (a null type matches none, so unsetting it leaves the standing commands as
 * they are). The messages it would take are handed to its delegate, if any.
 */
public class ControlCommand implements Command {
    public final String type;
    public final Command delegate;

    public ControlCommand(String type) {
        this(type, null);
    }

    public ControlCommand(String type, Command delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    @Override
    public void onMessage(AccountMessage message) {
        if (delegate != null && (type == null || type.equals(message.getType()))) {
            delegate.onMessage(message);
        }
    }

    @Override
    public void onError(String error) {
        if (delegate != null) {
            delegate.onError(error);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ControlCommand && type != null && type.equals(((ControlCommand) o).type);
    }

    @Override
    public int hashCode() {
        return type != null ? type.hashCode() : 0;
    }
}
