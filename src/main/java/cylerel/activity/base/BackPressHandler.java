package cylerel.activity.base;

import utils.BackPressResult;

/**
 * A screen that decides itself what Back does: backPressAction says how the press was handled
 * (empty when the screen leaves it to the default).
 */
public interface BackPressHandler {
    BackPressResult backPressAction();
}
