/*
 * Status listener that is also told when an adapter model changes.
 */
package app.listeners;

import z7.ArrayListAdapter;

public interface ModelListener extends StatusListener {

  void onModelChanged(ArrayListAdapter m);
}
