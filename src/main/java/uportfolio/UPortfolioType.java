package uportfolio;

/**
 * Which portfolio a screen shows: the common one (its forex form for forex accounts), only the
 * account totals, or the positions that can be exercised. Control keeps one portfolio of each.
 */
public enum UPortfolioType {
    COMMON,
    COMMON_FOREX,
    TOTALS_ONLY,
    OPTION_EXERCISE
}
