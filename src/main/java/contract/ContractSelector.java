package contract;

import app.contract.ConidExchange;

/** What the contract search shows: result sections, and how a picked contract is added to a watchlist. */
public final class ContractSelector {

    private ContractSelector() {
    }

    /** Adding search results to a watchlist: not at all, one at a time, or a whole group. */
    public enum QuickAddToWatchlist { NONE, ADD, REMOVE }

    /** One section of a search result: its security type, whether details must be asked before opening, and a combo's legs. */
    public static class Section {
        private final String secType;
        private final boolean detailsRequired;
        private final ConidExchange bagInfo;

        public Section(String secType, boolean detailsRequired, ConidExchange bagInfo) {
            this.secType = secType;
            this.detailsRequired = detailsRequired;
            this.bagInfo = bagInfo;
        }

        public String getSecType() {
            return secType;
        }

        public boolean isDetailsRequired() {
            return detailsRequired;
        }

        /** The combo the section stands for (its legs), null for a single contract. */
        public ConidExchange getBagInfo() {
            return bagInfo;
        }
    }
}
