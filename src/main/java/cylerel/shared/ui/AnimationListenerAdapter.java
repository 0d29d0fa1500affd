/*
 * Gives empty repeat and start callbacks, so subclasses need only implement onAnimationEnd.
 */
package cylerel.shared.ui;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener {
    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
