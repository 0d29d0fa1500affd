/*
 * Fills the position section's value row from a record and a position. Bond contracts show the
 * bond market value and others the plain market value, both in the record's currency. The latest
 * PnL is passed only when the account session allows it, along with a flag that is true only when
 * the record has PnL and the PIN state does not hide it; hideColumns does nothing.
 */
package cylerel.activity.contractdetails2;

import android.view.View;

import app.contract.SecType;
import app.login.AccountSession;

import control.Control;
import control.Record;

import cylerel.activity.contractdetails.PositionValueRowBase;

import portfolio.PortfolioPosition2;

public class PositionValueRow extends PositionValueRowBase {


    public PositionValueRow(View p_root) {
        super(p_root);
    }

    public void updateValue(Record r, PortfolioPosition2 p, int screenMode) {
        updateRecord(r);
        final String marketValue = SecType.isBond(SecType.fromCode(r.getSecType())) ?
                        p.getBondMarketValue() :
                        p.getMarketValue();
        setMarketValue(marketValue, r.getCurrency());

        final boolean showLatestPl = AccountSession.instance().showLatestPnl();
        final String latestPl = showLatestPl ? p.getLatestPnl() : "";
        setPnl(latestPl, r.hasPnl() && !Control.getInstance().pinRequired().hidesPnl(), screenMode, r.getPnlMode());
    }

    @Override
    public void hideColumns(Record r, int fields) {
    }
}
