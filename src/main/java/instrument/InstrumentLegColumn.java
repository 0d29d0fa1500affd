package instrument;

import cylerel.shared.ui.table.TableColumn;

/**
 * The instrument column of a position's leg rows (legs tables); like the instrument column, it
 * sorts the portfolio by instrument.
 */
public class InstrumentLegColumn extends TableColumn {

    public InstrumentLegColumn(String key, int width) {
        super(key, width);
    }
}
