package cylerel.impact.contractdetails3.config;

/**
 * Describes where a contract details section is placed.
 */
public final class ContractDetails3SectionDescriptor {

    /** The page a section is shown on: the main contract details page or the bottom sheet. */
    public enum SectionPosition {
        MAIN,
        BOTTOM_SHEET
    }

    private ContractDetails3SectionDescriptor() {
    }
}
