/*
 * Callback contract for progress values and status messages.
 */
package app.listeners;

public interface StatusListener {

  void onProgress(int progress);

  void onMessage(String status);
}
