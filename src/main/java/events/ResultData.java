package events;

/** A request's result handed to a DataListener (app.listeners.DataListener.onResult). */
public interface ResultData {
}
