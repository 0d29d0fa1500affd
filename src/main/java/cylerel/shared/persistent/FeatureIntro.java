package cylerel.shared.persistent;

/** The app's one-time feature introductions; whether each was shown is kept in FeatureIntroStorage. */
public enum FeatureIntro {
    MOBILE_TOUR_VIDEO;

    /** Whether an introduction was shown. */
    public static final class State {
        private boolean m_shown;

        public boolean isShown() {
            return m_shown;
        }

        public void setShown(boolean shown) {
            m_shown = shown;
        }
    }

    public State state() {
        return FeatureIntroStorage.getInstance().stateOf(this);
    }
}
