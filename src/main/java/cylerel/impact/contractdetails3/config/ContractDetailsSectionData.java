package cylerel.impact.contractdetails3.config;

import java.io.Serializable;

/**
 * One section of the contract details screen: its name, its layout and where it is shown. It
 * travels in the section fragment's arguments (see impact.ui.SectionDescriptorHolder).
 */
public class ContractDetailsSectionData implements Serializable {
    private final String m_name;
    private final int m_layoutResId;
    private final ContractDetails3SectionDescriptor.SectionPosition m_sectionPosition;

    public ContractDetailsSectionData(String name, int layoutResId, ContractDetails3SectionDescriptor.SectionPosition sectionPosition) {
        m_name = name;
        m_layoutResId = layoutResId;
        m_sectionPosition = sectionPosition;
    }

    public String name() {
        return m_name;
    }

    public String getName() {
        return m_name;
    }

    public int layoutResId() {
        return m_layoutResId;
    }

    public ContractDetails3SectionDescriptor.SectionPosition sectionPosition() {
        return m_sectionPosition;
    }
}
