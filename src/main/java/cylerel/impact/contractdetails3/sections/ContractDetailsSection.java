package cylerel.impact.contractdetails3.sections;

import container.SectionContainer;

import control.Record;

import cylerel.impact.contractdetails3.config.ContractDetailsSectionData;

/**
 * A section of the contract details screen: it knows its descriptor and shows the contract's
 * record.
 */
public interface ContractDetailsSection {
    ContractDetailsSectionData sectionData();

    String sectionName();

    void setContainer(SectionContainer container);

    void updateUiFromRecord(Record record);

    /** A record update of the contract's underlying; sections that show none ignore it. */
    default void updateFromUnderlyingRecordUi(Record record) {
    }
}
