package quotes;

/**
 * A quotes table's adapter as the quotes fragments hand it out (getIQuotesAdapter): the rows of
 * one watchlist page.
 */
public interface IQuotesAdapter {
}
