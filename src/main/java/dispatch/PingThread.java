/*
 * Runs a daemon heartbeat loop. Each pass sends a ping whose reply or error records the answer
 * time, then sleeps. If the oldest unanswered ping is older than heartbeatTimeout, the loop stops
 * and reports the miss to Control. Replies that carry a server time also update the server time
 * difference.
 */
package dispatch;

import java.util.concurrent.atomic.AtomicLong;

import com.connection.connect.PreLoginMessage;

import commands.Command;
import control.Control;
import fields.AccountFields;
import messages.AccountMessage;

/**
 * Sends a heartbeat (35=0 with HEARTBEAT_ID) every sleepTime ms; the server answers with the
 * same id. When no answer came within heartbeatTimeout ms, Control.pingMissed() ends the
 * connection.
 */
public class PingThread extends Thread {

    private final long sleepTime;
    private final long heartbeatTimeout;
    private final AtomicLong nextId = new AtomicLong(1);
    private volatile boolean running = true;
    private volatile long lastSent;
    private volatile long lastAnswered;

    public PingThread(long sleepTime, long heartbeatTimeout, String tag) {
        super("ping-" + tag);
        setDaemon(true);
        this.sleepTime = sleepTime;
        this.heartbeatTimeout = heartbeatTimeout;
    }

    @Override
    public void run() {
        while (running) {
            sendPing();
            try {
                // Sleeps for the shorter of the two intervals, but at least 100 ms; e.g. 30000 and
                // 10000 give 10000, so a timeout is noticed before the next send.
                Thread.sleep(Math.max(100L, Math.min(sleepTime, heartbeatTimeout)));
            } catch (InterruptedException e) {
                return;
            }
            // lastAnswered < lastSent means a ping is outstanding; e.g. sent at 1000 with a
            // timeout of 5000, a check at 6001 with no answer ends the loop.
            if (running && lastAnswered < lastSent && System.currentTimeMillis() - lastSent > heartbeatTimeout) {
                running = false;
                Control.getInstance().pingMissed();
                return;
            }
        }
    }

    /** Sends one heartbeat now. */
    public void sendPing() {
        PreLoginMessage ping = new PreLoginMessage("0");
        ping.initialize();
        ping.addField(AccountFields.HEARTBEAT_ID.of(nextId.getAndIncrement()));
        // lastSent moves only when the previous ping was answered, so it keeps the time of the
        // oldest outstanding ping.
        if (lastAnswered >= lastSent) {
            lastSent = System.currentTimeMillis();
        }
        Control.getInstance().sendMessage(ping, new Command() {
            @Override
            public void onMessage(AccountMessage message) {
                lastAnswered = System.currentTimeMillis();
                Long serverTime = AccountFields.SERVER_TIME.getLong(message);
                if (serverTime != null) {
                    Control.getInstance().updateServerTimeDiff(serverTime);
                }
            }

            @Override
            public void onError(String error) {
                // An error reply also counts as an answer, so only silence leads to a miss.
                lastAnswered = System.currentTimeMillis();
            }
        });
    }

    /** Stops the heartbeats. */
    public void destroy() {
        running = false;
        // The interrupt wakes the sleep so run returns at once.
        interrupt();
    }
}
