package cylerel.shared.ui.component;

/**
 * The chevron (arrow) shown on expandable panels.
 */
public final class Chevron {

    /**
     * Where the chevron points: down while a panel can be expanded, up while it can be collapsed.
     */
    public enum Direction {
        UP(180f),
        DOWN(0f);

        private final float m_rotation;

        Direction(float rotation) {
            m_rotation = rotation;
        }

        /**
         * Rotation of the (downward) arrow image for this direction, in degrees.
         */
        public float rotation() {
            return m_rotation;
        }
    }

    private Chevron() {
    }
}
