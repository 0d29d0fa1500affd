package events;

/** An event handed to a DataListener (app.listeners.DataListener.onEvent). */
public interface EventData {
}
