package utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Inflating item layouts for lists. */
public class LayoutUtils {

    private LayoutUtils() {
    }

    /** The layout inflated for the parent (not attached to it). */
    public static View inflate(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }
}
