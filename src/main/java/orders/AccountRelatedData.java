package orders;

import java.util.Map;

import account.AccountInfo;

/**
 * One account-related-data update (AccountRelatedDataHandler): the account's values by tag (e.g.
 * "Cushion", "BuyingPower"), the reply's flag, the account, the related info/details texts and the
 * contract name.
 */
public class AccountRelatedData {
    public final Map<String, String> values;
    public final Boolean flag;
    public final AccountInfo account;
    public final String relatedInfo;
    public final String relatedDetails;
    public final String contractName;

    public AccountRelatedData(Map<String, String> values, Boolean flag, AccountInfo account, String relatedInfo,
                              String relatedDetails, String contractName) {
        this.values = values;
        this.flag = flag;
        this.account = account;
        this.relatedInfo = relatedInfo;
        this.relatedDetails = relatedDetails;
        this.contractName = contractName;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
