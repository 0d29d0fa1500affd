/*
 * Empty abstract class with no members; it can only be subclassed.
 */
package cylerel.activity.portfolio;

public abstract class PortfolioBaseMarker {
}
