package lifecycle;

import java.util.concurrent.atomic.AtomicInteger;

import utils.LogUtils;

/**
 * Counts the screens created in this process (a screen reports itself once its views are set up).
 */
public final class ScreenLifecycle {
    public static final ScreenLifecycle INSTANCE = new ScreenLifecycle();

    private final AtomicInteger m_created = new AtomicInteger();

    private ScreenLifecycle() {
    }

    public void onScreenCreated() {
        LogUtils.logInfo("ScreenLifecycle: screen created, " + m_created.incrementAndGet() + " so far");
    }
}
