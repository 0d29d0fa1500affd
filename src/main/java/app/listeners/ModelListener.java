package app.listeners;

import feature.fyi.lib.model.ArrayListAdapter;

/**
 * Adds model-change notification to the StatusListener callbacks.
 */
public interface ModelListener extends StatusListener {

  void onModelChanged(ArrayListAdapter m);
}
