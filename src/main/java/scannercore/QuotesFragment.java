package scannercore;

import java.util.ArrayList;
import java.util.List;

import cylerel.activity.quotes.BaseRegularQuotesFragment;
import cylerel.activity.quotes.QuotesSubscription;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;

import strings.ResourceStrings;

/**
 * The regular (non-Impact) quotes page (ActivityRegistry.quotesFragment()): the watchlist pages in
 * tabs over BaseRegularQuotesFragment's page swiper, with the user's stored watchlists. Its menu
 * (the title bar's page menu) adds an instrument to the shown page (through the contract search),
 * edits the page's rows, the tabs and the columns.
 */
public class QuotesFragment extends BaseRegularQuotesFragment<QuotesSubscription> implements PageConfigProvider {

    @Override
    public QuotesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new QuotesSubscription(key, layoutType());
    }

    @Override
    public String getTitle() {
        return pageTracker() != null ? pageTracker().pageName(pageTracker().currentPage()) : null;
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>(super.configItemsList());
        if (getCurrentAdapter() == null) {
            return items;
        }
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.ADD_TO_WATCHLIST), PageConfigContext.PageConfigType.ACTION,
                this::addRowClicked, null, "AddInstrument"));
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.EDIT), PageConfigContext.PageConfigType.ACTION,
                () -> openEditPage(getBaseActivity()), null, "EditPage"));
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_TABS), PageConfigContext.PageConfigType.ACTION,
                this::openTabEditPage, null, "ManageTabs"));
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION,
                () -> onColumnsConfigure(getBaseActivity()), null, "EditColumns"));
        return items;
    }
}
