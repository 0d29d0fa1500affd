package strategy;

/**
 * Update key of the PDF store under which the strategy list changes (see app.pdf.PdfSubscriptionListener).
 */
public final class StrategyKeys {
    public static final String STRATEGY = "PS";

    private StrategyKeys() {
    }
}
