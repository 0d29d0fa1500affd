package app.broker;

import android.content.Context;

/** Runs a context-bound action. */
public interface ContextAction {
    /**
     * AppServices hands it out as getLinkHandler; it runs with the given context.
     */
    void run(Context context);
}
