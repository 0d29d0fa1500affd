package cylerel.shared.ui.component;

import utils.LogUtils;

/**
 * Timing log of the page-change animations, while enabled: mark starts a measurement, log writes
 * an event with the milliseconds since the last mark.
 */
public final class AnimationDebug {

    public static volatile boolean enabled;

    private static volatile long s_markNanos = System.nanoTime();

    private AnimationDebug() {
    }

    public static void mark(String event) {
        s_markNanos = System.nanoTime();
        LogUtils.logInfo("AnimationDebug mark: " + event);
    }

    public static void log(String event) {
        LogUtils.logInfo("AnimationDebug " + event + " +" + (System.nanoTime() - s_markNanos) / 1000000L + " ms");
    }
}
