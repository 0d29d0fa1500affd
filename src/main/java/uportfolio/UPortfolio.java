package uportfolio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.Account;
import control.Record;

/** One account's portfolio of a kind (common, forex, totals, option exercise): its position records. */
public class UPortfolio {

    private final Account account;
    private final UPortfolioType type;
    private volatile List<Record> positions = Collections.emptyList();

    public UPortfolio(Account account, UPortfolioType type) {
        this.account = account;
        this.type = type;
    }

    public Account getAccount() {
        return account;
    }

    public UPortfolioType getType() {
        return type;
    }

    public List<Record> getPositions() {
        return positions;
    }

    /** The position of the contract with this conid, null when the portfolio holds none. */
    public portfolio.PortfolioPosition getPositionFor(int conid) {
        for (Record r : positions) {
            if (r.getConid() == conid) {
                return new portfolio.PortfolioPosition(r, null);
            }
        }
        return null;
    }

    public void setPositions(List<Record> positions) {
        this.positions = positions == null ? Collections.<Record>emptyList() : Collections.unmodifiableList(new ArrayList<>(positions));
    }

    /**
     * Asks the server for the account's positions (35=AP, ACCOUNT). Each contract of the reply
     * (CONIDEX, then its values under 10000 + field id: POSITION, AVG_PRICE, LAST_PRICE,
     * MARKET_VALUE, UNREALIZED_PNL, DAILY_PNL; SYMBOL / SEC_TYPE / CURRENCY tags) becomes a record
     * of the session's portfolio store, and they become this portfolio's positions, handed to the
     * callback. Returns the request id (null when not sent).
     */
    public String requestPositions(final cylerel.activity.selectcontract.ResultCallback<List<Record>> callback) {
        orders.AccountPositionsRequest request = new orders.AccountPositionsRequest();
        request.prepare();
        if (account != null) {
            request.add(fields.AccountFields.ACCOUNT.of(account.getId()));
        }
        return control.Control.getInstance().sendMessage(request, new commands.Command() {
            private volatile boolean m_done;

            @Override
            public void onMessage(messages.AccountMessage message) {
                messages.AccountMessageBody body = message.getBody();
                List<String> keys = body.getValueList(fields.AccountFields.CONIDEX.getTag());
                if (keys.isEmpty() && !body.getValueList(fields.AccountFields.STATUS.getTag()).isEmpty()) {
                    m_done = true;
                    return;
                }
                List<String> symbols = body.getValueList(fields.AccountFields.SYMBOL.getTag());
                List<String> secTypes = body.getValueList(fields.AccountFields.SEC_TYPE.getTag());
                control.PortfolioStore store = control.Control.getInstance().getPortfolioStoreLazy();
                List<Record> loaded = new ArrayList<>();
                List<marketdata.MarketDataMessage.Entry> entries = new marketdata.MarketDataMessage(message).getUpdates();
                for (int i = 0; i < entries.size(); i++) {
                    marketdata.MarketDataMessage.Entry e = entries.get(i);
                    Record r = store.getRecord(e.getConidEx());
                    if (i < symbols.size()) {
                        r.setSymbol(symbols.get(i));
                    }
                    if (i < secTypes.size()) {
                        r.setSecType(secTypes.get(i));
                    }
                    r.update(e.getValues());
                    loaded.add(r);
                }
                setPositions(loaded);
                if (callback != null) {
                    callback.onResult(getPositions());
                }
            }

            @Override
            public void onError(String error) {
                m_done = true;
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public boolean isFinished() {
                return m_done;
            }
        });
    }
}
