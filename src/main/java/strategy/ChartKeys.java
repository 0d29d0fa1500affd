package strategy;

/**
 * Update key of the PDF store under which the chart data changes (see app.pdf.PdfSubscriptionListener).
 */
public final class ChartKeys {
    public static final String CHART = "PC";

    private ChartKeys() {
    }
}
