package strategy;

/**
 * Update key of the PDF store under which the contract data changes (see app.pdf.PdfSubscriptionListener).
 */
public final class ContractKeys {
    public static final String CONTRACT = "PD";

    private ContractKeys() {
    }
}
