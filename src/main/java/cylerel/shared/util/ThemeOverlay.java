/*
 * Holds an immutable pair of a character code and an integer style id, compared by value: equals
 * and hashCode both use the two fields, so equal overlays act as one key in hash-based
 * collections.
 */
package cylerel.shared.util;

public final class ThemeOverlay {
    public final char m_code;
    public final int m_styleId;

    public ThemeOverlay(char code, int styleId) {
        m_code = code;
        m_styleId = styleId;
    }

    public final char getCode() {
        return m_code;
    }

    public final int getStyleId() {
        return m_styleId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ThemeOverlay)) return false;
        ThemeOverlay that = (ThemeOverlay) other;
        if (this.m_code != that.m_code) return false;
        if (this.m_styleId != that.m_styleId) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: code 'A' (65) with style 7 gives 65 * 31 + 7 = 2022.
        return Character.hashCode(this.m_code) * 31 + Integer.hashCode(this.m_styleId);
    }

    @Override
    public String toString() {
        return "ApplicationThemeOverlay("
                + "m_code=" + this.m_code + ", "
                + "m_styleId=" + this.m_styleId
                + ")";
    }
}
