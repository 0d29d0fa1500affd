package cylerel.activity.base;

import cylerel.shared.util.BaseUIUtil;

/**
 * How screens are shown: one screen per activity (phone layout), or several fragments side by
 * side in one activity (tablet layout), where closing a screen pops the back stack.
 */
public class FragmentMode {

    public static boolean isSingleFragmentMode() {
        return !BaseUIUtil.isTablet();
    }
}
