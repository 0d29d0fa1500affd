package app.contract;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import contract.Contract;
import contract.ContractSummary;

/**
 * A contract search result entry for one underlying: its conid, symbol, exchange and primary
 * exchange, the sec types it is offered as (summaries, one per sec type and group; the search
 * screen may take entries out) and the contracts found for it. A conid of -1 means unknown.
 */
public class DerivativeContract extends ContractListItem {
    private final int m_conid;
    private final String m_secType;
    private final String m_exchange;
    private final String m_primaryExchange;
    private final List<ContractSummary> m_summaries;
    private final List<Contract> m_contracts;

    public DerivativeContract(int conid, String symbol, String secType, String description, String exchange,
            String primaryExchange, List<ContractSummary> summaries, List<Contract> contracts) {
        super(symbol, description);
        m_conid = conid;
        m_secType = secType;
        m_exchange = exchange;
        m_primaryExchange = primaryExchange;
        m_summaries = summaries != null ? summaries : new ArrayList<>();
        m_contracts = contracts != null ? contracts : new ArrayList<>();
    }

    /**
     * A 35=CS reply entry {"conidEx","symbol","secType","description","exchange","currency",
     * "companyName", optional "primaryExchange", "sections":[{"secType","group", optional "conidEx",
     * "exchange", "comboLegs"}]}; without sections
     * it is offered as its own sec type in the PRIMARY group, and it is its own one contract.
     */
    public static DerivativeContract fromJson(JSONObject o) {
        ConidExchange conidEx = new ConidExchange(o.optString("conidEx", ""));
        String secType = o.optString("secType", null);
        String description = o.optString("companyName", o.optString("description", null));
        String symbol = o.optString("symbol", null);
        String exchangeName = o.optString("exchange", null);
        String currency = o.optString("currency", null);
        List<ContractSummary> summaries = new ArrayList<>();
        JSONArray sections = o.optJSONArray("sections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject s = sections.optJSONObject(i);
                if (s != null) {
                    summaries.add(new ContractSummary(s.optString("conidEx", o.optString("conidEx", null)), symbol,
                            s.optString("secType", null), description, s.optString("exchange", exchangeName), currency,
                            s.optString("comboLegs", null), s.optString("group", ContractGroup.PRIMARY.code())));
                }
            }
        } else if (secType != null) {
            summaries.add(new ContractSummary(o.optString("conidEx", null), symbol, secType, description, exchangeName, currency,
                    o.optString("comboLegs", null), ContractGroup.PRIMARY.code()));
        }
        List<Contract> contracts = new ArrayList<>();
        contracts.add(Contract.fromJson(o));
        int conid = conidEx.getConid() != 0 ? conidEx.getConid() : -1;
        String exchange = o.optString("exchange", conidEx.exchange());
        return new DerivativeContract(conid, o.optString("symbol", null), secType, description, exchange,
                o.optString("primaryExchange", exchange), summaries, contracts);
    }

    public int conid() {
        return m_conid;
    }

    public String secType() {
        return m_secType;
    }

    public String exchange() {
        return m_exchange;
    }

    public String primaryExchange() {
        return m_primaryExchange;
    }

    public List<ContractSummary> summaries() {
        return m_summaries;
    }

    public List<Contract> contracts() {
        return m_contracts;
    }

    public boolean isStock() {
        return SecType.STOCK.getCode().equals(m_secType);
    }

    public boolean isIndex() {
        return SecType.INDEX.getCode().equals(m_secType);
    }

    public boolean isForex() {
        return SecType.FOREX.getCode().equals(m_secType);
    }
}
