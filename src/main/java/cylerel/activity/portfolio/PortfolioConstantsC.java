/*
 * Empty final class that declares no fields, methods or constructors.
 */
package cylerel.activity.portfolio;

public final class PortfolioConstantsC {
}
