package portfolio;

import app.contract.SecType;

/**
 * A portfolio row as the column chooser shows it: title, description, the contract's sec type,
 * the account and whether the row carries an indicator (an alert or note), with its position.
 */
public interface PortfolioRow extends PortfolioRowModel {
    @Override
    PortfolioPosition getPosition();

    String getDescription();

    SecType getSecType();

    String getAccount();

    boolean hasIndicator();
}
