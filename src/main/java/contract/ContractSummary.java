package contract;

/**
 * One sec-type entry of a contract search result group, itself a contract (its sec type, symbol,
 * legs ...): the sec type offered for the underlying ("STK", "OPT", "FUT" ...) and the code of the
 * group it is listed in (ContractGroup: PRIMARY for the underlying's own listing, else the
 * derivative group). Picking it starts the search of that contract (QueryContractSubscription.startQuickSearch).
 */
public class ContractSummary extends Contract {
    private final String m_groupCode;

    public ContractSummary(String conidEx, String symbol, String secType, String description, String exchange,
            String currency, String comboLegs, String groupCode) {
        super(conidEx, symbol, secType, description, exchange, currency, comboLegs);
        m_groupCode = groupCode;
    }

    public String groupCode() {
        return m_groupCode;
    }

    @Override
    public String toString() {
        return secType() + "/" + m_groupCode;
    }
}
