package quotes;

/**
 * The add row at the end of a quotes page's rows: no contract; clicking it opens the contract
 * search (the fragment's addRowClicked).
 */
public class ConditionCellItem extends QuotesRow {

    public ConditionCellItem() {
        super(null);
    }
}
