/*
 * Reads a cached color by resource id, boxed as Integer; saves entries keyed by context hash code.
 */
package cylerel.shared.util;

public interface ColorCache {
    Integer getColorFromCache(int colorResId);
    void saveColorToCache(int contextHashCode, int colorResId);
}
