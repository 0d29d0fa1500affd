/*
 * Declares an empty abstract class with nothing to implement or override.
 */
package cylerel.shared.web;

public abstract class WebAppListener {
}
