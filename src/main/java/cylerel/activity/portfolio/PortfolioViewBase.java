/*
 * Abstract class with no members and no declared supertype.
 */
package cylerel.activity.portfolio;

public abstract class PortfolioViewBase {
}
