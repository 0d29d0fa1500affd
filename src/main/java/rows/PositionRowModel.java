package rows;

import tablemodel.PositionHolder;

/**
 * A clickable position row of the portfolio table: a click opens its position's contract details.
 */
public interface PositionRowModel extends PositionHolder {
}
