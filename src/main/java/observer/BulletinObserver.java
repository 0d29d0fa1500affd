package observer;

import messages.Bulletin;

/**
 * A screen showing bulletins: told which bulletin to show when the bulletins change, and whether
 * it is on screen.
 */
public interface BulletinObserver {
    void updateFromBulletinHandler(Bulletin bulletin);

    void onScreen(boolean visible);
}
