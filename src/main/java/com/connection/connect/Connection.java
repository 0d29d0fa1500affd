/*
 * Drives one framed connection's lifecycle. The thread that start() creates opens the socket,
 * reports onConnected, then reads frames into onFrame until closing is set, while send queues
 * writes on the single writer thread. disconnect, a failed write, close and a read error all end
 * the same way: the first cause recorded wins, closing is set and the socket is closed, which also
 * unblocks the blocked reader. The reader's finally block then reports onDisconnected with that
 * cause and runs the pending close action.
 */
package com.connection.connect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One TCP connection to the broker server. Each message is a frame: a 4-byte big-endian length,
 * then that many bytes of UTF-8 text. The socket is opened on a thread of its own once a listener
 * is set (when asked to start); received frames go to onFrame, sends are written on a writer
 * thread so callers never block on the network.
 */
public class Connection {

    /**
     * Bounds the TCP connect in run(). A server that does not answer within 15 s ends with a
     * timeout before out is set, so the cause is CONNECT_FAILED.
     */
    public static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Largest length prefix readFrame accepts (16 MiB, 16,777,216 bytes). A larger or negative
     * length ends the connection before any buffer is allocated.
     */
    public static final int MAX_FRAME = 16 * 1024 * 1024;

    /** What to run once the connection is closed. */
    public static class CloseAction {
        private final Runnable action;

        public CloseAction(Runnable action) {
            this.action = action;
        }

        public void run() {
            if (action != null) {
                action.run();
            }
        }
    }

    protected final ConnectParams params;
    /**
     * A single thread for all sends keeps frames in call order and off the caller's thread.
     * closeSocket shuts it down, after which new sends are rejected.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile ConnectListener listener;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    /**
     * Keeps the constructor's start flag, so that setting the listener starts the connection.
     */
    private volatile boolean startRequested;
    private volatile boolean started;
    private volatile boolean connected;
    private volatile boolean closing;
    /**
     * Set once run() has fully ended. close uses it to decide whether it must run the close action
     * itself.
     */
    private volatile boolean finished;
    /**
     * The first reason recorded for the end; later disconnects do not overwrite it, and it is what
     * onDisconnected receives.
     */
    private volatile DisconnectEvent cause;
    private volatile CloseAction closeAction;
    private volatile String secExchId;

    public Connection(ConnectParams params, boolean start) {
        this.params = params;
        this.startRequested = start;
    }

    public ConnectParams getParams() {
        return params;
    }

    public void setConnectListener(ConnectListener listener) {
        this.listener = listener;
        if (startRequested) {
            start();
        }
    }

    public ConnectListener getConnectListener() {
        return listener;
    }

    public BaseDispatcher getDispatcher() {
        return null;
    }

    public void setSecExchId(String secExchId) {
        this.secExchId = secExchId;
    }

    public String getSecExchId() {
        return secExchId;
    }

    /**
     * Synchronized and guarded so the reader thread is created at most once and never after close.
     * As a daemon it does not keep the JVM alive.
     */
    public synchronized void start() {
        if (started || closing) {
            return;
        }
        started = true;
        Thread t = new Thread(this::run, "connection-" + (params != null ? params.getName() : "?"));
        t.setDaemon(true);
        t.start();
    }

    public void markConnected() {
        connected = true;
    }

    public boolean isConnected() {
        // connected is set only through markConnected, not by the socket connect in run(), and run
        // clears it when it ends.
        return connected && !closing;
    }

    public boolean isClosing() {
        return closing;
    }

    /** Sends the message (in the background); dropped with a log line when not connected. */
    public void send(final BaseMessage message) {
        // out is read once, so the queued task writes to the stream seen here. It stays null until
        // run() has connected the socket, so earlier sends are dropped, not queued.
        final DataOutputStream o = out;
        if (o == null || closing) {
            log("send skipped, not connected: " + message);
            return;
        }
        // Encoded on the caller's thread with no client id, so only the finished text crosses to
        // the writer thread.
        final String text = message.encode(null);
        try {
            writer.execute(() -> {
                try {
                    writeFrame(o, text);
                } catch (IOException e) {
                    // A failed write ends the whole connection as DROPPED, unless another cause
                    // was recorded first.
                    dropped(new DisconnectEvent(DisconnectEvent.DROPPED, "write failed: " + e.getMessage()));
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // the connection closed between the check above and now
            log("send skipped, connection closed: " + message);
        }
    }

    /** Ends the connection for the given reason; the listener hears it with that event. */
    public void disconnect(DisconnectEvent event) {
        dropped(event);
    }

    /** Closes the connection and runs the action once it is closed. */
    public void close(CloseAction action) {
        boolean runNow;
        synchronized (this) {
            closeAction = action;
            // If the reader thread never started, or has already finished, nothing else will run
            // the action, so it runs here; otherwise run()'s finally runs it after onDisconnected.
            runNow = !started || finished;
            // An explicit close counts as USER only when no earlier reason was recorded.
            if (cause == null) {
                cause = new DisconnectEvent(DisconnectEvent.USER, "closed");
            }
            closing = true;
        }
        closeSocket();
        if (runNow) {
            runCloseAction();
        }
    }

    private void dropped(DisconnectEvent event) {
        synchronized (this) {
            if (cause == null) {
                cause = event;
            }
            closing = true;
        }
        closeSocket();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        // After shutdown, writes already queued still run (against the closed socket, so they
        // fail), while new ones are refused, which send catches.
        writer.shutdown();
    }

    private void runCloseAction() {
        CloseAction a;
        synchronized (this) {
            // Taking and clearing the action under the lock makes each action set run at most once
            // when close and run() both reach here.
            a = closeAction;
            closeAction = null;
        }
        if (a != null) {
            a.run();
        }
    }

    private void run() {
        ConnectListener l = listener;
        long startTime = System.currentTimeMillis();
        if (l != null) {
            l.onConnecting();
        }
        try {
            if (params == null || !params.isValid()) {
                throw new IOException("no server address set");
            }
            // TLS sockets get HTTPS endpoint identification, so the server certificate must match
            // the host name, not only chain to a trusted root.
            Socket s = params.isSecure() ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            if (s instanceof SSLSocket) {
                SSLParameters sp = ((SSLSocket) s).getSSLParameters();
                sp.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(sp);
            }
            // Published before connecting so that a close during the connect attempt closes this
            // socket and aborts the blocking connect.
            socket = s;
            // Catches a close that came before the socket was published, which closeSocket could
            // not reach.
            if (closing) {
                throw new IOException("closed while connecting");
            }
            s.connect(new InetSocketAddress(params.getHost(), params.getPort()), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
            out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (l != null) {
                l.onConnected(System.currentTimeMillis() - startTime, params.isReconnect());
            }
            while (!closing) {
                String frame = readFrame(in);
                if (frame == null) {
                    // A clean end of stream is turned into an error, so it ends with a DROPPED
                    // cause like any other loss.
                    throw new IOException("closed by server");
                }
                onFrame(frame);
            }
        } catch (IOException | RuntimeException e) {
            // a reply whose handling failed ends the connection as a drop too: the listener hears why
            synchronized (this) {
                if (cause == null) {
                    // Whether out was set tells a failed connect from a later drop: a refused port
                    // gives CONNECT_FAILED, and a reset in the middle of a read gives DROPPED.
                    cause = new DisconnectEvent(out == null ? DisconnectEvent.CONNECT_FAILED : DisconnectEvent.DROPPED,
                            e.getMessage());
                }
                closing = true;
            }
        } finally {
            connected = false;
            closeSocket();
            synchronized (this) {
                finished = true;
            }
            // Re-read so that the listener current at the end, not the one seen at start, is told.
            l = listener;
            if (l != null) {
                l.onDisconnected(cause, this);
            }
            runCloseAction();
        }
    }

    /** A received message's text. */
    protected void onFrame(String text) {
        ConnectListener l = listener;
        if (l != null) {
            l.log("received " + text);
        }
    }

    protected void log(String msg) {
        ConnectListener l = listener;
        if (l != null) {
            l.log(msg);
        }
    }

    public static void writeFrame(DataOutputStream o, String text) throws IOException {
        // The length counts UTF-8 bytes, not chars. For example, "hi" goes out as the int 2 (00 00
        // 00 02) then two bytes, and "é" alone gives length 2.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Locking on the stream keeps the length and body of one frame together if another thread
        // writes to the same stream.
        synchronized (o) {
            o.writeInt(bytes.length);
            o.write(bytes);
            o.flush();
        }
    }

    /** The next frame's text, null at the end of the stream. */
    public static String readFrame(DataInputStream in) throws IOException {
        int len;
        try {
            // EOF before a length prefix is a normal end. EOF inside a body makes readFully throw,
            // which ends the connection as an error.
            len = in.readInt();
        } catch (java.io.EOFException e) {
            return null;
        }
        if (len < 0 || len > MAX_FRAME) {
            throw new IOException("bad frame length " + len);
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "Connection[" + params + (connected ? " connected" : "") + (closing ? " closing" : "") + "]";
    }
}
