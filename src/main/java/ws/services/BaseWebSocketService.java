/*
 * Base for services that share one WebSocket connection from Control. Each service keeps its own
 * STOMP state, a map of commands keyed by request id, and a list of requests waiting for that
 * state to become CONNECTED. sendMessage registers the command first, then either sends at once or
 * queues the request and starts connecting. A CONNECTED frame runs onServiceConnected, which
 * flushes the queue. MESSAGE frames go to the command named by the subscription header, which is
 * dropped once it returns true. An ERROR frame counts as a service disconnect and, while commands
 * remain, schedules a reconnect with a delay that grows by one second per attempt. commandsLock
 * guards the map, pendingLock guards the queue, and the ReconnectionThread class object guards the
 * thread field.
 */
package ws.services;

import control.Control;

import gc.StompFrame;

import util.LogSink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import utils.PrefixedLogger;
import utils.ServiceLogger;

import ws.StompRequest;
import ws.WebSocketConnection;

/**
 * Base class for WebSocket services.
 *
 * Each service connects to its STOMP destination on demand and dispatches incoming frames to the registered commands.
 */
public abstract class BaseWebSocketService {

  /**
   * Command listener, each command may handle messages from WebSocket until service disconnects or done.
   */
  public interface CommandListener {
    /**
     * Invoked for STOMP frame from WebSocket
     *
     * @param message STOMP frame of subscriptions response data
     * @return {@code true} if last message, {@code false} otherwise
     */
    boolean handleMessage(StompFrame message);

    /**
     * Invoked when WebSocket is connected.
     */
    default void onSocketConnected() {
    }

    /**
     * Invoked when WebSocket is disconnected.
     */
    default void onSocketDisconnected() {
    }

    /**
     * Invoked when WebSocket service is active and could receive commands.
     *
     */
    default void onServiceConnected() {
    }
  }

  /**
   * Gives each command its own logger, prefixed with the command name and its hashCode, so lines
   * from several live commands can be told apart.
   */
  public abstract static class ServiceCommand implements CommandListener {
    public final PrefixedLogger logger;

    public ServiceCommand(LogSink logger, String name) {
      this.logger = new PrefixedLogger(logger, name + "@" + this.hashCode());
    }

    public LogSink getLogger() {
      return logger;
    }
  }

  /**
   * The service-level STOMP state, kept apart from the socket's own state. sendMessage chooses
   * between sending and queueing based on it.
   */
  public WebSocketConnection.State state = WebSocketConnection.State.DISCONNECTED;
  public final ServiceLogger log;
  /**
   * Reset to 0 by onServiceConnected.
   */
  public long reconnectDelay = 0L; // grows by 1 sec per reconnect, up to 30 sec
  public ReconnectionThread reconnectionThread;
  /**
   * Numbers the names of reconnection threads; cleanup resets it to 0.
   */
  public final AtomicInteger threadCounter = new AtomicInteger();

  /**
   * Supplies the numeric suffix of request ids. cleanup resets it along with the command map, so
   * ids restart at 0 with no old commands left to clash with.
   */
  public final AtomicInteger requestIdCounter = new AtomicInteger();
  /**
   * Requests made while the service was not CONNECTED. onServiceConnected sends them in the order
   * they were added.
   */
  public final List<StompRequest> pendingRequests = new ArrayList<>();
  public final Object pendingLock = new Object();

  public final Map<String, CommandListener> commands = new HashMap<>();
  public final Object commandsLock = new Object();
  public final String name;

  /**
   * Maps STOMP command names to the three frame types handled here. getByName returns null for any
   * other name, which callers log as unknown.
   */
  public enum MessageType {
    CONNECTED("CONNECTED"),

    MESSAGE("MESSAGE"),

    ERROR("ERROR");

    private final String m_name;

    MessageType(String name) {
      m_name = name;
    }

    public static MessageType getByName(String typeName) {
      for (MessageType type : MessageType.values()) {
        if (type.m_name.equals(typeName)) {
          return type;
        }
      }
      return null;
    }
  }

  public BaseWebSocketService(String name) {
    log = new ServiceLogger("WS-Service[" + name + "]@" + this.hashCode());
    if (Control.isDebugMode()) {
      log.log("created name=" + name);
    }
    this.name = name;
  }

  /**
   * Returns the topic name, used as the prefix of request ids
   */
  public abstract String getTopicName();

  /**
   * A second command with the same id replaces the first.
   */
  public void addCommand(String id, CommandListener command) {
    if (Control.isDebugMode()) {
      log.log(".addCommand requestId=" + id + " command=" + command);
    }
    synchronized (commandsLock) {
      commands.put(id, command);
    }
  }

  /**
   * Returns the service to its starting state: DISCONNECTED, no queued requests, no commands, no
   * reconnect pending, and both counters at 0. The thread field is checked again under the class
   * lock so that a concurrent scheduleReconnect cannot be lost between the check and the cancel.
   */
  public void cleanup() {
    log.log(".cleanup");
    setState(WebSocketConnection.State.DISCONNECTED);
    synchronized (pendingLock) {
      pendingRequests.clear();
    }
    synchronized (commandsLock) {
      commands.clear();
    }
    if (reconnectionThread != null) {
      synchronized (ReconnectionThread.class) {
        if (reconnectionThread != null) {
          reconnectionThread.cancel();
          reconnectionThread = null;
        }
      }
    }

    requestIdCounter.set(0);
    threadCounter.set(0);
  }

  /**
   * Reads the map without commandsLock, so the answer may already be stale when used.
   */
  public boolean hasCommands() {
    return !commands.isEmpty();
  }

  public ServiceLogger getLog() {
    return log;
  }

  /** The sinks that also get this service's log lines. */
  public utils.LogListeners serviceLogListeners() {
    return log.listeners();
  }

  /**
   * getAndIncrement makes the first id end in "-0".
   */
  public String nextRequestId() {
    return getTopicName() + "-" + requestIdCounter.getAndIncrement();
  }

  public void onMessage(StompFrame message) {
    String messageTypeName = message.getCommand();
    log.log(".onMessage action=" + messageTypeName + " message=" + message);
    MessageType messageType = MessageType.getByName(messageTypeName);
    if (messageType == null) {
      log.err(".onMessage Unknown message type=" + messageTypeName);
      return;
    }

    switch (messageType) {
      case CONNECTED:
        onServiceConnected();
        break;
      case MESSAGE:
        // Routing uses the subscription header, which must equal the request id the command was
        // added under.
        String id = message.getHeader("subscription");
        CommandListener command = commands.get(id);
        if (Control.isDebugMode()) {
          log.log(" id=" + id + " command=" + command);
        }
        if (command != null) {
          // A command that returns false stays registered and receives later frames with the same
          // id.
          boolean done = command.handleMessage(message);
          if (done) {
            synchronized (commandsLock) {
              commands.remove(id);
              if (Control.isDebugMode()) {
                log.log(" command with id=" + id + " removed; remained " + commands.size() + " commands");
              }
            }
          }
        } else {
          // The frame is dropped, for example when it arrives after removeCommand or cleanup.
          log.err("message with not expected id=" + id + ": ignored. waiting for ids: " + new ArrayList<>(commands.keySet()));
        }
        break;
      case ERROR:
        // An ERROR frame is handled as a loss of the service connection, not passed to any
        // command.
        onServiceDisconnected();
        break;
    }
  }

  /**
   * The delay is reset and the state is set to CONNECTED before the queue is flushed. The list is
   * cleared under the same lock right after the loop, so each queued request is sent once.
   */
  public final void onServiceConnected() {
    log.log(".onServiceConnected");
    reconnectDelay = 0L; // reset
    setState(WebSocketConnection.State.CONNECTED);

    synchronized (commandsLock) {
      for (CommandListener command : commands.values()) {
        command.onServiceConnected();
      }
    }
    synchronized (pendingLock) {
      for (StompRequest request : pendingRequests) {
        Control.getInstance().getOrCreateWebSocket().send(request);
      }
      pendingRequests.clear();
    }
  }

  /**
   * Commands get onSocketDisconnected, as there is no separate service-down callback. A reconnect
   * is scheduled only when commands remain, Control is connected and the socket is CONNECTED; when
   * the socket itself is down, onSocketConnected restarts the service if commands are still
   * registered when it runs.
   */
  public final void onServiceDisconnected() {
    log.log(".onServiceDisconnected");
    setState(WebSocketConnection.State.DISCONNECTED);

    synchronized (commandsLock) {
      for (CommandListener command : commands.values()) {
        command.onSocketDisconnected();
      }
    }

    // reconnect
    if (hasCommands()) {
      Control c = Control.getInstance();
      if (c.isConnected()) {
        WebSocketConnection.State webSocketState = c.getOrCreateWebSocket().getState();
        if (webSocketState == WebSocketConnection.State.CONNECTED) {
          scheduleReconnect();
        } else {
          log.log(".onServiceDisconnected skipped reconnecting since webSocket state is not CONNECTED (" + webSocketState + ")");
        }
      } else {
        log.log(".onServiceDisconnected skipped reconnecting since Control is not connected");
      }
    } else {
      log.log(".onServiceDisconnected skipped reconnecting since no active commands");
    }
  }

  /**
   * Starts the STOMP handshake again only when commands are still registered, and does so while
   * holding commandsLock.
   */
  public void onSocketConnected() {
    log.log(".onSocketConnected");
    synchronized (commandsLock) {
      log.log(".onSocketConnected commands num " + commands.size());
      for (CommandListener command : commands.values()) {
        command.onSocketConnected();
      }
      if (!commands.isEmpty()) {
        log.log(".onSocketConnected We have commands: startConnectingToService...");
        startConnectingToService(); // re-start service
      }
    }
  }

  /**
   * Only marks the service down and tells the commands; reconnecting is left to onSocketConnected.
   */
  public void onSocketDisconnected() {
    log.log(".onSocketDisconnected");
    setState(WebSocketConnection.State.DISCONNECTED);

    synchronized (commandsLock) {
      for (CommandListener command : commands.values()) {
        command.onSocketDisconnected();
      }
    }
  }

  /**
   * Later frames for this id are logged and ignored by onMessage.
   */
  public void removeCommand(String id) {
    if (Control.isDebugMode()) {
      log.log(".removeCommand requestId=" + id);
    }
    synchronized (commandsLock) {
      commands.remove(id);
    }
  }

  /**
   * The command is added before the request can go out, so a fast reply finds it. ERROR and
   * DISCONNECTED both queue the request and start connecting; CONNECTING only queues it, since a
   * connect is already under way.
   */
  public void sendMessage(StompRequest.SubscribeRequest message, CommandListener command) {
    log.log(".sendMessage message=" + message);
    Control c = Control.getInstance();
    WebSocketConnection connection = c.getOrCreateWebSocket();
    connection.registerService(this);
    addCommand(message.getRequestId(), command);
    switch (state) {
      case CONNECTED:
        log.log(".sendMessage  CONNECTED: sendMessage to webSocketConnection");
        connection.send(message);
        break;
      case ERROR:
      case DISCONNECTED:
        log.log(".sendMessage " + state + ": add message to pendingRequests and startConnecting...");
        synchronized (pendingLock) {
          pendingRequests.add(message);
        }
        startConnectingToService();
        break;
      case CONNECTING:
        log.log(".sendMessage  CONNECTING: add message to pendingRequests");
        synchronized (pendingLock) {
          pendingRequests.add(message);
        }
        break;
    }
  }

  public String getName() {
    return name;
  }

  public final void setState(WebSocketConnection.State state) {
    log.log(".setState: currentState=" + this.state + " -> state=" + state);
    this.state = state;
  }

  /**
   * With the socket up, it sends this service's STOMP connect request. Otherwise it only starts
   * the socket, and the service connect follows when onSocketConnected runs.
   */
  public final void startConnectingToService() {
    log.log(".startConnectingToService");
    setState(WebSocketConnection.State.CONNECTING);

    Control c = Control.getInstance();
    WebSocketConnection webSocketConnection = c.getOrCreateWebSocket();
    WebSocketConnection.State webSocketConnectionState = webSocketConnection.getState();
    if (webSocketConnectionState == WebSocketConnection.State.CONNECTED) {
      if (Control.isDebugMode()) {
        log.log(".startConnectingToService CONNECTED: send connectRequest...");
      }
      webSocketConnection.send(new StompRequest.ConnectRequest(getName()));
    } else {
      if (Control.isDebugMode()) {
        log.log(".startConnectingToService state=" + webSocketConnectionState + "; startConnecting...");
      }
      webSocketConnection.startConnecting();
    }
  }

  /**
   * Sleeps for reconnectDelay, then restarts the service connect unless cancelled. cancel both
   * clears running and interrupts, so a sleeping thread exits at once, and the running check also
   * covers a cancel that comes after the sleep ends.
   */
  public class ReconnectionThread extends Thread {
    public boolean running = true;

    public ReconnectionThread() {
      super("ServiceReconnectionThread-" + getServiceName(BaseWebSocketService.this) + "-" + getThreadCounter(BaseWebSocketService.this).getAndIncrement());
    }

    public void cancel() {
      running = false;
      interrupt();
    }

    @Override
    public void run() {
      try {
        getLog(BaseWebSocketService.this).log(" " + getName() + " run()  sleep " + getReconnectDelay(BaseWebSocketService.this) + "ms...");
        Thread.sleep(getReconnectDelay(BaseWebSocketService.this));
        if (running) {
          connectService(BaseWebSocketService.this);
        }
      } catch (InterruptedException e) {
        getLog(BaseWebSocketService.this).log(" " + getName() + " interrupted");
      }
    }
  }

  /**
   * Static accessors that ReconnectionThread uses to reach the outer service.
   */
  public static ServiceLogger getLog(BaseWebSocketService service) {
    return service.log;
  }

  public static void connectService(BaseWebSocketService service) {
    service.startConnectingToService();
  }

  public static AtomicInteger getThreadCounter(BaseWebSocketService service) {
    return service.threadCounter;
  }

  public static long getReconnectDelay(BaseWebSocketService service) {
    return service.reconnectDelay;
  }

  public static String getServiceName(BaseWebSocketService service) {
    return service.name;
  }

  /**
   * Each call adds one second, capped at 30 seconds: delays go 1000, 2000 and so on up to 30000
   * ms, then stay there until onServiceConnected resets them. Any earlier thread is cancelled
   * first, so only the newest one can reconnect.
   */
  public final void scheduleReconnect() {
    long delay = reconnectDelay + 1_000L;
    if (delay > 30_000L) {
      delay = 30_000L;
    }
    log.log(".onServiceDisconnected reconnectTimeout: " + reconnectDelay + " -> " + delay);
    reconnectDelay = delay;
    synchronized (ReconnectionThread.class) {
      if (reconnectionThread != null) {
        reconnectionThread.cancel();
      }
      reconnectionThread = new ReconnectionThread();
      reconnectionThread.start();
    }
  }
}
