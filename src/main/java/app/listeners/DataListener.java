/*
 * Callback contract for receiving results, events and keyed value changes, with a check of whether
 * the listener is active.
 */
package app.listeners;

import events.EventData;
import events.ResultData;

public interface DataListener {

  void onResult(ResultData event);

  void onEvent(EventData event);

  void onValueChanged(String key, Object value);

  boolean isActive();
}
