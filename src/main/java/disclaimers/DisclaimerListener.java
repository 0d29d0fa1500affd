package disclaimers;

import java.util.List;

import app.listeners.StatusListener;

/**
 * Receives the disclaimers once loaded (count and list of DisclaimerItem), or an error message.
 */
public interface DisclaimerListener extends StatusListener {
    void onLoaded(int count, List disclaimers);
}
