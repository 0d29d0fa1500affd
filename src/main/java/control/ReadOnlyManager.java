package control;

import fields.FieldSet;
import portfolio.PortfolioColumnSet;

/**
 * A record listener that names its parts in its own terms: the market-data fields it needs
 * (getMktFlags), the portfolio columns it wants with the record (getPortfolio) and the update
 * callback with the ids that changed (onRecordUpdated).
 */
public interface ReadOnlyManager extends RecordListener {
    PortfolioColumnSet getPortfolio();

    void onRecordUpdated(Record record, FieldIdSnapshot fieldIdSnapshot);

    FieldSet getMktFlags();

    @Override
    default void onRecordChanged(Record record, FieldIdSnapshot changed) {
        onRecordUpdated(record, changed);
    }

    @Override
    default FieldSet getFieldSet() {
        return getMktFlags();
    }

    @Override
    default PortfolioColumnSet getPortfolioColumns() {
        return getPortfolio();
    }
}
