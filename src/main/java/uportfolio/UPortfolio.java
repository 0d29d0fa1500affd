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

    public void setPositions(List<Record> positions) {
        this.positions = positions == null ? Collections.<Record>emptyList() : Collections.unmodifiableList(new ArrayList<>(positions));
    }
}
