package cylerel.impact.search.scanner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.contract.SecType;
import cylerel.activity.selectcontract.BaseQueryContractActivity;
import cylerel.app.R;
import cylerel.impact.search.MostActiveFragment;
import strings.ResourceStrings;

/**
 * The tabs of the contract search's suggestions: first the quote lists (recent searches, lists),
 * then a most-active scanner per ScannerType (stocks, ETFs). The scanner tabs are left out when
 * the search only hands a contract back (or redirects), or looks for a derivative sec type.
 */
public class QuoteListAndScannerFragmentAdapter extends FragmentStateAdapter {

    private final BaseQueryContractActivity m_activity;
    private final boolean m_hasRecents;
    private final List<ScannerType> m_scannerTypes = new ArrayList<>();

    public QuoteListAndScannerFragmentAdapter(BaseQueryContractActivity activity, boolean hideScanners,
            SecType requiredDerivativeSecType, boolean hasRecents) {
        super(activity);
        m_activity = activity;
        m_hasRecents = hasRecents;
        // no required derivative: none asked for (SecType.fromCode gives UNKNOWN for a missing code)
        if (!hideScanners && (requiredDerivativeSecType == null || requiredDerivativeSecType == SecType.UNKNOWN)) {
            for (ScannerType type : ScannerType.values()) {
                m_scannerTypes.add(type);
            }
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return m_activity.quoteListContainerFragment(m_activity.getIntent().getExtras());
        }
        ScannerType type = m_scannerTypes.get(position - 1);
        return MostActiveFragment.createFragment(m_activity.getIntent().getExtras(), true, type == ScannerType.ETFS);
    }

    @Override
    public int getItemCount() {
        return 1 + m_scannerTypes.size();
    }

    public CharSequence getTabTitle(int position) {
        if (position == 0) {
            return ResourceStrings.getString(m_hasRecents ? R.string.search_tab_recent : R.string.search_tab_lists);
        }
        return ResourceStrings.getString(m_scannerTypes.get(position - 1).getM_titleStringId());
    }

    /** The tab of the scanner type; the quote lists' tab (0) for none or a type without a tab. */
    public int positionOf(ScannerType type) {
        int index = type == null ? -1 : m_scannerTypes.indexOf(type);
        return index < 0 ? 0 : index + 1;
    }
}
