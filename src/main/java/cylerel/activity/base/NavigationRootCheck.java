/*
 * Marker sub-interface through which an activity reports whether it is a navigation root.
 */
package cylerel.activity.base;

public interface NavigationRootCheck extends ActivityMarker {
    boolean isNavigationRoot();
}
