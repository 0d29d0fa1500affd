package cylerel.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import contractdetails.ContractDetailsData;
import cylerel.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment;
import cylerel.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment;
import cylerel.app.R;
import fields.FieldSet;
import portfolio.PortfolioColumnSet;
import strings.ResourceStrings;

/**
 * One tab of the new contract details screen's pager: the tab section it shows
 * (ContractDetails4SectionDescriptor), its title, the fragment it makes and the contracts it is
 * offered for. getTabs gives the tabs of a contract in their order. The fake tab is a placeholder
 * page with no section and no data (an empty fragment).
 */
public final class ContractDetails4TabDescriptor {

    public static final ContractDetails4TabDescriptor ORDERS = new ContractDetails4TabDescriptor(
            ContractDetails4SectionDescriptor.ORDERS, R.string.CD4_TAB_ORDERS, ContractDetails4OrdersSectionFragment::new, data -> true);

    public static final ContractDetails4TabDescriptor ASK_IBOT = new ContractDetails4TabDescriptor(
            ContractDetails4SectionDescriptor.ASK_IBOT, R.string.CD4_TAB_ASK_IBOT, ContractDetails4AskIbotSectionFragment::new, data -> true);

    /** The placeholder tab: no section, no title, an empty page. */
    public static final ContractDetails4TabDescriptor fake = new ContractDetails4TabDescriptor(null, 0, Fragment::new, data -> false);

    private static final ContractDetails4TabDescriptor[] TABS = {ORDERS, ASK_IBOT};

    private final ContractDetails4SectionDescriptor m_section;
    private final int m_titleId;
    private final Supplier<Fragment> m_fragmentFactory;
    private final Predicate<ContractDetailsData> m_offeredFor;

    private ContractDetails4TabDescriptor(ContractDetails4SectionDescriptor section, int titleId,
                                          Supplier<Fragment> fragmentFactory, Predicate<ContractDetailsData> offeredFor) {
        m_section = section;
        m_titleId = titleId;
        m_fragmentFactory = fragmentFactory;
        m_offeredFor = offeredFor;
    }

    /** The tabs the contract's screen shows, in order. */
    public static List<ContractDetails4TabDescriptor> getTabs(ContractDetailsData data) {
        List<ContractDetails4TabDescriptor> tabs = new ArrayList<>();
        for (ContractDetails4TabDescriptor tab : TABS) {
            if (tab.m_offeredFor.test(data)) {
                tabs.add(tab);
            }
        }
        return tabs;
    }

    /** The record fields the tab's section shows. */
    public FieldSet mktDataFlags(ContractDetailsData data) {
        return m_section != null ? m_section.sectionMktDataFlags(data) : new FieldSet();
    }

    /** The portfolio columns the tab's section asks for. */
    public PortfolioColumnSet partitionFlags(ContractDetailsData data) {
        return m_section != null ? m_section.sectionPartitionFlags(data) : PortfolioColumnSet.NONE;
    }

    /** The tab's page: its section fragment on the screen's arguments, marked as that section's, shown in the main panel. */
    public Fragment createFragment(Bundle arguments, ContractDetailsData data) {
        Fragment fragment = m_fragmentFactory.get();
        if (m_section != null) {
            arguments.putParcelable(ContractDetailsData.EXTRA, data);
            arguments.putString("contract_detail4_section_name", m_section.codeName());
            arguments.putString("CD4_FRAGMENT_UI_POSITION", ContractDetails4SectionDescriptor.SectionPosition.MAIN.name());
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    public String title(ContractDetailsData data) {
        return m_titleId != 0 ? ResourceStrings.getString(m_titleId) : "";
    }
}
