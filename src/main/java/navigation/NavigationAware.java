package navigation;

/**
 * A screen that must run its own leave step (save, confirm) before the app navigates away.
 */
public interface NavigationAware {
    /** Runs the leave step, then goTo. */
    void navigateAway(Runnable goTo);
}
