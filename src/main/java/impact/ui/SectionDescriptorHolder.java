/*
 * Reads a ContractDetailsSectionData from a bundle the first time it is asked for and keeps it in
 * a field. The section name is taken from it, or is null when there is none.
 */
package impact.ui;

import android.os.Bundle;

import cylerel.impact.contractdetails3.config.ContractDetailsSectionData;

public final class SectionDescriptorHolder {
    public final Bundle arguments;
    public ContractDetailsSectionData sectionDescriptor;

    public SectionDescriptorHolder(Bundle bundle) {
        this.arguments = bundle;
    }

    /**
     * A null result is stored but not treated as cached, so each later call reads the bundle
     * again. A null bundle gives null.
     */
    public final ContractDetailsSectionData getSectionDescriptor() {
        ContractDetailsSectionData contractDetailsSectionData = this.sectionDescriptor;
        if (contractDetailsSectionData != null) {
            return contractDetailsSectionData;
        }
        Bundle bundle = this.arguments;
        ContractDetailsSectionData contractDetailsSectionData2 = (ContractDetailsSectionData) (bundle != null ? bundle.getSerializable("impact.contractdetails.sectionDescriptor") : null);
        this.sectionDescriptor = contractDetailsSectionData2;
        return contractDetailsSectionData2;
    }

    public final String getSectionName() {
        ContractDetailsSectionData sectionDescriptor = getSectionDescriptor();
        if (sectionDescriptor != null) {
            return sectionDescriptor.getName();
        }
        return null;
    }
}
