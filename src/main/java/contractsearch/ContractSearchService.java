package contractsearch;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.contract.ConidExchange;
import app.contract.ContractSearchCallback;
import app.contract.DerivativeContract;
import app.contract.SecType;
import conid.ConidKey;
import contract.Contract;
import contract.ContractMessage;
import contract.ContractSelector;
import contractdetails.ContractDetailsData;
import control.Control;
import util.StringUtils;

/**
 * The contract search of the search screens: sends the searches (35=CS) and hands the results, as
 * one DerivativeContract per underlying, to the listener (the screen's subscription) under the
 * searched text; keeps what was picked from them (the underlying's group, the contract, its
 * section and, for a combo, its kind) and hands the picked contract on: to the watchlist quick
 * add, to the combo routing (a bag), or as the chosen contract.
 */
public class ContractSearchService {

    private final ContractSelectListener m_listener;
    private boolean m_returnOnExit;
    private String m_searchConidExchange;
    private SecType m_searchSecType;
    private DerivativeContract m_selectedGroup;
    private Contract m_selectedContract;
    private ContractSelector.Section m_section;
    private ComboInfo m_comboInfo;

    public ContractSearchService(ContractSelectListener listener) {
        m_listener = listener;
    }

    /**
     * Sends the search of the text; the results reach the listener as onQueryResults(text, ...),
     * a failure as onTypeAheadFailed(text, error). A text "SYMBOL:conid" (a quick search of one
     * underlying) remembers that conid as the search's conid@exchange. Returns the request's id
     * (null when it could not be sent).
     */
    public String search(final String text, ContractMessage.SearchBy searchBy, String field, ContractMessage.SearchType searchType,
            String secType, String filters) {
        m_searchConidExchange = conidOfQuickSearch(text);
        return Control.getInstance().searchContracts(text, searchBy, field, new ContractSearchCallback() {
            @Override
            public void onContracts(List<JSONObject> contracts) {
                m_listener.onQueryResults(text, groupByUnderlying(contracts), null);
            }

            @Override
            public void onError(String error) {
                m_listener.onTypeAheadFailed(text, error);
            }
        }, searchType, secType, filters);
    }

    private static String conidOfQuickSearch(String text) {
        int colon = text == null ? -1 : text.lastIndexOf(':');
        if (colon < 0) {
            return null;
        }
        String conid = text.substring(colon + 1).trim();
        return !conid.isEmpty() && conid.chars().allMatch(Character::isDigit) ? conid : null;
    }

    /** The reply's entries, those of one underlying (same conid) merged into one group. */
    private static ArrayList<DerivativeContract> groupByUnderlying(List<JSONObject> contracts) {
        Map<String, DerivativeContract> groups = new LinkedHashMap<>();
        for (JSONObject o : contracts) {
            DerivativeContract entry = DerivativeContract.fromJson(o);
            String key = entry.conid() != -1 ? String.valueOf(entry.conid()) : o.optString("conidEx", String.valueOf(groups.size()));
            DerivativeContract group = groups.get(key);
            if (group == null) {
                groups.put(key, entry);
            } else {
                group.summaries().addAll(entry.summaries());
                group.contracts().addAll(entry.contracts());
            }
        }
        return new ArrayList<>(groups.values());
    }

    public boolean isReturnOnExit() {
        return m_returnOnExit;
    }

    public void setReturnOnExit(boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
    }

    /** Forgets the previous pick before a new one. */
    public void prepareSelection() {
        m_selectedGroup = null;
        m_selectedContract = null;
        m_section = null;
        m_comboInfo = null;
    }

    /**
     * The user picked contract c of the underlying's group: a watchlist quick add gets it as its
     * list; a combo (bag) goes to the listener's group routing (option chain, combo screen, future
     * spread); any other contract is the chosen one.
     */
    public void selectContract(DerivativeContract group, Contract c, ContractSelector.QuickAddToWatchlist quickAdd) {
        selectContract(group, c, quickAdd, false);
    }

    /**
     * As above; a pick the group lists on several exchanges (more than one contract of its sec type, not a bag) is
     * ambiguous: the listener's group routing opens the clarification list (ContractSelectActivity), unless the pick
     * comes from that list (clarified).
     */
    public void selectContract(DerivativeContract group, Contract c, ContractSelector.QuickAddToWatchlist quickAdd, boolean clarified) {
        m_selectedGroup = group;
        m_selectedContract = c;
        m_searchSecType = SecType.fromCode(c.secType());
        if (group != null && group.conid() != -1) {
            m_searchConidExchange = new ConidExchange(group.conid(), group.exchange()).encode();
        }
        boolean bag = SecType.isBag(m_searchSecType) || StringUtils.isNotEmpty(c.comboLegs());
        ConidExchange bagInfo = StringUtils.isNotEmpty(c.comboLegs()) ? new ConidExchange(c.comboLegs(), c.exchange()) : null;
        String sectionSecType = group != null && bag ? group.secType() : c.secType();
        m_section = new ContractSelector.Section(sectionSecType, bag && bagInfo == null, bagInfo);
        m_comboInfo = bagInfo != null ? new ComboInfo(group != null ? group.secType() : null, bagInfo) : null;
        ContractDetailsData data = new ContractDetailsData(new ConidKey(c.conidEx()), c.description());
        if (!bag && !clarified && group != null && contractsLike(c).size() > 1) {
            m_listener.onGroupSelected(quickAdd != null ? quickAdd : ContractSelector.QuickAddToWatchlist.NONE);
        } else if (quickAdd != null && quickAdd != ContractSelector.QuickAddToWatchlist.NONE) {
            List<ConidKey> list = new ArrayList<>();
            list.add(data.conidKey());
            m_listener.onQuickAddList(list, quickAdd);
        } else if (bag) {
            m_listener.onGroupSelected(ContractSelector.QuickAddToWatchlist.NONE);
        } else {
            m_listener.onContractSelected(data);
        }
    }

    /** The picked group's contracts of c's sec type (c's listings on each exchange); c alone without a group. */
    public List<Contract> contractsLike(Contract c) {
        List<Contract> like = new ArrayList<>();
        for (Contract other : m_selectedGroup != null ? m_selectedGroup.contracts() : java.util.Collections.singletonList(c)) {
            if (StringUtils.areEqual(other.secType(), c.secType())) {
                like.add(other);
            }
        }
        return like;
    }

    public DerivativeContract getSelectedGroup() {
        return m_selectedGroup;
    }

    public Contract getSelectedContract() {
        return m_selectedContract;
    }

    /** The conid@exchange the search was about (a quick search's underlying, or the picked group's). */
    public String getSearchConidExchange() {
        return m_searchConidExchange;
    }

    /** The sec type of the picked contract (BAG for a combo); null after resetSearchSecType. */
    public SecType getSearchSecType() {
        return m_searchSecType;
    }

    public void resetSearchSecType() {
        m_searchSecType = null;
    }

    public ContractSelector.Section getSection() {
        return m_section;
    }

    /** What kind of combo was picked; null when the pick is not a combo with legs. */
    public ComboInfo getComboInfo() {
        return m_comboInfo;
    }

    /**
     * The picked combo is listed more than once under its underlying (the same sec type and legs): the combo screen
     * lets the user choose. The underlying and its other picks listed beside it do not count.
     */
    public boolean isMultiContract() {
        if (m_selectedGroup == null || m_selectedContract == null) {
            return false;
        }
        int same = 0;
        for (Contract c : m_selectedGroup.contracts()) {
            if (StringUtils.areEqual(c.secType(), m_selectedContract.secType())
                    && app.contract.ContractGroup.fromLegs(c.comboLegs()).equals(app.contract.ContractGroup.fromLegs(m_selectedContract.comboLegs()))) {
                same++;
            }
        }
        return same > 1;
    }

    /** A picked combo: spread of futures, or of futures options (by the underlying's sec type), and its legs. */
    public static class ComboInfo {
        private final String m_underlyingSecType;
        private final ConidExchange m_legs;

        public ComboInfo(String underlyingSecType, ConidExchange legs) {
            m_underlyingSecType = underlyingSecType;
            m_legs = legs;
        }

        /** A spread of futures of one underlying. */
        public boolean isFutureSpread() {
            return SecType.FUTURES.getCode().equals(m_underlyingSecType);
        }

        /** A combo of options on futures. */
        public boolean isFuturesOption() {
            return SecType.FUTURES_OPTIONS.getCode().equals(m_underlyingSecType);
        }

        public ConidExchange legs() {
            return m_legs;
        }
    }
}
