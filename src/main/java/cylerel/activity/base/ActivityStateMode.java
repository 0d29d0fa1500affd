package cylerel.activity.base;

/**
 * Display visibility mode
 */
public abstract class ActivityStateMode {

    /**
     * isVisible and isHidden are not complements: DISABLED returns false for both.
     */
    public abstract boolean isVisible();

    /** As a back press result: the screen dealt with the press itself (it stays shown). */
    public boolean isHandled() {
        return isVisible();
    }

    public abstract boolean isHidden();

    /**
     * Defaults are false. Only SHOWN_DISMISSIBLE and SHOWN_FULL are dismissible.
     */
    public boolean isDismissible() {
        return false;
    }

    public boolean isFullScreen() {
        return false;
    }

    public static final ActivityStateMode HIDDEN = new ActivityStateMode() {
        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public boolean isHidden() {
            return true;
        }
    };

    public static final ActivityStateMode SHOWN = new ActivityStateMode() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    public static final ActivityStateMode SHOWN_DISMISSIBLE = new ActivityStateMode() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isDismissible() {
            return true;
        }
    };

    /**
     * Neither visible nor hidden, so code that checks only one of the two treats it differently.
     */
    public static final ActivityStateMode DISABLED = new ActivityStateMode() {
        @Override
        public boolean isVisible() {
            return false;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * A web app screen hands the back press (and like actions) to the loaded web app instead of
     * closing: shown, as SHOWN is.
     */
    public static final ActivityStateMode SEND_ACTION_TO_WEB_APP = new ActivityStateMode() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }
    };

    /**
     * The only full-screen mode, and it is also dismissible.
     */
    public static final ActivityStateMode SHOWN_FULL = new ActivityStateMode() {
        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isDismissible() {
            return true;
        }

        @Override
        public boolean isFullScreen() {
            return true;
        }
    };

    /** As a back press result on a loaded web app: the web app does not take it, the screen's native back runs. */
    public static final ActivityStateMode NATIVE_BACK = HIDDEN;
}
