package com.connection.connect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import commands.Command;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * Hands each received message to the command waiting for its request id (tag 320). A command
 * that is finished after it is dropped. Messages no request waits for go to the standing
 * commands (setCommand), which pick what concerns them, then to the connection's listener.
 * While suspended, unsolicited messages are held and delivered on resume.
 */
public class BaseDispatcher {

    /** Why the last disconnect happened, as the app marks it. */
    public enum Cause { NONE, INTERRUPTED, LOGOUT }

    private final Map<String, Command> requests = new ConcurrentHashMap<>();
    private final List<Command> standing = new CopyOnWriteArrayList<>();
    private final List<AccountMessage> held = new ArrayList<>();
    private final Map<String, Long> timers = new ConcurrentHashMap<>();
    private volatile boolean suspended;
    private volatile Object disconnectCause = Cause.NONE;
    private volatile String subscription;

    public void register(String requestId, Command command) {
        if (requestId != null && command != null) {
            requests.put(requestId, command);
        }
    }

    public Command unregister(String requestId) {
        return requestId == null ? null : requests.remove(requestId);
    }

    public boolean isWaiting(String requestId) {
        return requestId != null && requests.containsKey(requestId);
    }

    /** Adds a standing command for unsolicited messages. */
    public void setCommand(Command command) {
        if (command != null && !standing.contains(command)) {
            standing.add(command);
        }
    }

    public void unsetCommand(Command command) {
        standing.remove(command);
        requests.values().remove(command);
    }

    /** The standing or waiting command of that class, null when none. */
    public Command getCommand(Class<?> type) {
        for (Command c : standing) {
            if (type.isInstance(c)) {
                return c;
            }
        }
        for (Command c : requests.values()) {
            if (type.isInstance(c)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Delivers a received message. Returns false when nothing took it (the caller passes it on
     * as unsolicited).
     */
    public boolean dispatch(AccountMessage message) {
        String type = message.getType();
        Long started = type == null ? null : timers.remove(type);
        if (started != null) {
            onTimer(type, System.currentTimeMillis() - started);
        }
        String id = message.getRequestId();
        Command command = id == null ? null : requests.get(id);
        if (command != null) {
            String error = AccountFields.ERROR_TEXT.getString(message);
            if (error != null) {
                requests.remove(id);
                command.onError(error);
            } else {
                command.onMessage(message);
                if (command.isFinished()) {
                    requests.remove(id, command);
                }
            }
            return true;
        }
        synchronized (held) {
            if (suspended) {
                held.add(message);
                return true;
            }
        }
        return deliverUnsolicited(message);
    }

    protected boolean deliverUnsolicited(AccountMessage message) {
        for (Command c : standing) {
            c.onMessage(message);
        }
        return false;
    }

    public void setSuspended(boolean suspended) {
        List<AccountMessage> release;
        synchronized (held) {
            this.suspended = suspended;
            if (suspended) {
                return;
            }
            release = new ArrayList<>(held);
            held.clear();
        }
        for (AccountMessage m : release) {
            deliverUnsolicited(m);
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    /** Cancels every waiting request (the connection is gone). */
    public void cleanup() {
        List<Command> pending = new ArrayList<>(requests.values());
        requests.clear();
        for (Command c : pending) {
            c.onCancel();
        }
        synchronized (held) {
            held.clear();
        }
    }

    public void setDisconnectCause(Object cause) {
        disconnectCause = cause;
    }

    public Object getDisconnectCause() {
        return disconnectCause;
    }

    public void changeSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getSubscription() {
        return subscription;
    }

    /** Measures how long until a message of the given type arrives (time: when it was sent). */
    public void runFixMessageTimer(String type, long time) {
        timers.put(type, time);
    }

    protected void onTimer(String type, long elapsedMs) {
    }

    /** Asks the server for a fresh login challenge (it answers with a hello, 35=H). */
    public BaseMessage createSecureConnectMessage() {
        PreLoginMessage m = new PreLoginMessage("H");
        m.initialize();
        return m;
    }
}
