package tablemodel;

import portfolio.PortfolioPosition;

/**
 * A table row that shows one portfolio position.
 */
public interface PositionHolder {
    /** The row's position, or null for a row that has none (a header or total). */
    PortfolioPosition getPosition();
}
