package container;

/**
 * The view group of the contract details screen that holds the section fragments; each section
 * is handed its container (ContractDetailsSection.setContainer).
 */
public interface SectionContainer {
}
