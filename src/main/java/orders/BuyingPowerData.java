package orders;

import java.util.Map;

import account.AccountInfo;

/**
 * The buying power figures of one account (from an account-related-data update): its values by
 * tag ("BuyingPower", "AvailableFunds", "DepositOnCreditHold"), the reply's flag (the funds do not
 * cover the order) and the account with its currency.
 */
public class BuyingPowerData {
    private final AccountRelatedData m_data;

    public BuyingPowerData(AccountRelatedData data) {
        m_data = data;
    }

    public String accountId() {
        return m_data.account != null ? m_data.account.getAccountId() : null;
    }

    public Map values() {
        return m_data.getValues();
    }

    public Boolean fundsWarning() {
        return m_data.flag;
    }

    public AccountInfo accountInfo() {
        return m_data.account;
    }

    public String currency() {
        return m_data.account != null ? m_data.account.getCurrency() : null;
    }

    /** The account has an annotation to show (its status is set), null without an account. */
    public Boolean accountFlag() {
        return m_data.account != null ? m_data.account.getAnnotationStatus() != 0 : null;
    }
}
