/*
 * Declares an empty abstract class with no members or behavior.
 */
package cylerel.activity.ccpcloud;

public abstract class WatchlistBaseAbstractThree {
}
