package navigation;

/**
 * A screen with something to do before the user leaves it (save, confirm, close a panel). It runs
 * its leave logic, then runs the given action that opens the next destination.
 */
public interface NavigateAwayHost {
    void navigateAway(Runnable openNext);
}
