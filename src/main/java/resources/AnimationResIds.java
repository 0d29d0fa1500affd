package resources;

import cylerel.app.R;

/**
 * Each constant holds the generated id of the animation of that name (file resources lower-cased).
 */
public abstract class AnimationResIds {
    public static final int nextIn = R.anim.nextin;
    public static final int nextOut = R.anim.nextout;
    public static final int prevIn = R.anim.previn;
    public static final int prevOut = R.anim.prevout;
}
