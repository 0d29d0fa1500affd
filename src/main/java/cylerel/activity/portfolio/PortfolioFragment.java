package cylerel.activity.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cylerel.activity.columnchooser.WebAppColumnsChooserActivity;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.configmenu.PageConfigContext;
import cylerel.shared.activity.configmenu.PageConfigProvider;
import cylerel.shared.ui.table.TableLayouts;
import cylerel.shared.ui.table.TableController;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import strings.ResourceStrings;

/**
 * The regular portfolio page (one of the home screens a login lands on,
 * LoginSubscription.HOME_FRAGMENTS): the account's positions in a PortfolioPositionTable (its
 * header row above the list), kept current by a PortfolioFragmentSubscription over the table's
 * PortfolioPositionModel. The page has the portfolio's menu: the container puts its own entries
 * (account actions, tab management) in it, so the menu is present.
 */
public class PortfolioFragment extends BaseRegularPortfolioFragment<PortfolioFragmentSubscription> implements PageConfigProvider {

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    /** Manage columns: the column chooser on the positions' layout (the container puts its items after it). */
    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> items = new ArrayList<>();
        items.add(new PageConfigContext(ResourceStrings.getString(R.string.MANAGE_COLUMNS), PageConfigContext.PageConfigType.ACTION,
                () -> WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), TableLayouts.defaultLayout()), null, "EditColumns"));
        return items;
    }

    private PortfolioPageTable m_table;

    /** Each page of the portfolio container has its own positions table and subscription. */
    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }

    /**
     * The page's subscription is made with its table: the table makes its data and the
     * subscription over it (the page's table context has no subscription yet).
     */
    @Override
    public PortfolioFragmentSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        m_table = new PortfolioPageTable(new NewSubscriptionContext());
        return (PortfolioFragmentSubscription) m_table.getHost();
    }

    @Override
    public int listId() {
        return R.id.portfolio_positions_list;
    }

    @Override
    public int layoutResId() {
        return R.layout.portfolio_positions;
    }

    @Override
    public TableController adapter() {
        return m_table;
    }

    @Override
    public PortfolioTableCore regularPortfolioAdapter() {
        return m_table;
    }

    @Override
    public void onViewportPositionChanged(int firstVisiblePosition) {
        if (m_table != null) {
            m_table.viewportHandler().onPositionChanged(firstVisiblePosition, false);
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        initRecyclerView();
        PortfolioFragmentSubscription subscription = getOrCreateSubscription();
        if (m_table == null) {
            // A kept subscription (made for an earlier page): a new table over it, whose data the
            // subscription now feeds.
            m_table = new PortfolioPageTable(tableContext());
            subscription.setPortfolioHost(m_table.getModel());
        }
        ViewGroup headerContainer = (ViewGroup) view.findViewById(R.id.portfolio_positions_header);
        View header = m_table.createHeaderView(headerContainer);
        if (header != null) {
            headerContainer.addView(header);
        }
        m_table.setEmptyView((TextView) view.findViewById(R.id.empty_view));
        getRecyclerView().setAdapter(m_table);
        getRecyclerView().addOnScrollListener(new ScrollListener());
    }

    /** Back on the page (from the column chooser): the header and rows show the layout's columns. */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_table != null) {
            m_table.refreshHeader();
        }
    }

    /** The page's positions table. */
    public class PortfolioPageTable extends PortfolioPositionTable {
        public PortfolioPageTable(PortfolioTableContext context) {
            super(context, null);
        }

        @Override
        public PortfolioHost createSubscription(PortfolioPositionModel model, BaseSubscription.SubscriptionKey key) {
            return new PortfolioFragmentSubscription(model, key);
        }

        /** The Options page (the page name its container passes) lists the option positions alone. */
        @Override
        public void setRows(List<BaseColumnModel> rows) {
            Bundle args = getArguments();
            if (rows != null && args != null && PortfolioPages.OPTIONS.symbol().equals(args.getString(BasePortfolioContainerFragment.PAGE_ARG))) {
                rows = rows.stream().filter(r -> r instanceof PortfolioPositionModel.PositionRow && ((PortfolioPositionModel.PositionRow) r).getPosition() != null
                        && ((PortfolioPositionModel.PositionRow) r).getPosition().isOptionPosition()).collect(Collectors.toList());
            }
            super.setRows(rows);
        }

        /** The title of the convert-currency header above the cash rows. */
        @Override
        public String getHeaderTitle() {
            return ResourceStrings.get(R.string.CONVERT_CURRENCIES);
        }
    }

    /** The page's table context while its subscription is being made (it has none yet). */
    private class NewSubscriptionContext implements PortfolioTableContext {
        private final PortfolioTableContext m_page = tableContext();

        @Override
        public View findViewById(int id) {
            return m_page.findViewById(id);
        }

        @Override
        public boolean runOnUiThread(Runnable runnable) {
            return m_page.runOnUiThread(runnable);
        }

        @Override
        public Activity activity() {
            return m_page.activity();
        }

        @Override
        public void onPositionClickAction(PortfolioPosition position) {
            m_page.onPositionClickAction(position);
        }

        @Override
        public void viewportSynch(boolean snapToTop) {
            m_page.viewportSynch(snapToTop);
        }

        @Override
        public void onPositionItemClick(int sysId, BaseColumnModel panelModel, PortfolioPosition selectedPortfolioPosition) {
            m_page.onPositionItemClick(sysId, panelModel, selectedPortfolioPosition);
        }

        @Override
        public int getViewportRowsCount() {
            return m_page.getViewportRowsCount();
        }

        @Override
        public BaseSubscription.SubscriptionKey createSubscriptionKey() {
            return m_page.createSubscriptionKey();
        }

        @Override
        public PortfolioHost getBasePortfolioSubscription() {
            return null;
        }
    }
}
