package portfolio;

import tablemodel.PositionHolder;

/**
 * A portfolio table row: its position and the title the instrument cell shows.
 */
public interface PortfolioRowModel extends PositionHolder {
    String getTitle();
}
