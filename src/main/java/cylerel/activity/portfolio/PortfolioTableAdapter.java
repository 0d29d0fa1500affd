/*
 * Displays a portfolio as a RecyclerView table of fixed and scrollable columns, adding an optional
 * footer, sorting and row clicks. A footer row is added only when the subclass enables it; view
 * type 5 builds and binds the footer holder, and type 19 rows are left unbound. onSort turns a
 * column into a PortfolioSorting and hands it to the table model's applySorting; for web columns
 * marked slow it also shows the host's options progress state, so setHost must be called before
 * such a sort. Row clicks go to the table host when it is a PortfolioTableContext. Sort indicators
 * are rebuilt from the persisted portfolio sort settings.
 */
package cylerel.activity.portfolio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import banner.ContractClarificationBanner;

import column.WebColumnOptionData;

import control.Control;
import control.ControlFlags;

import crypto.ContractClarificationOrigin;

import cylerel.shared.activity.base.StatefulSubscriptionActivity;
import cylerel.shared.columnchooser.WebAppColumn;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.BaseFixedColumnTableModelAdapter;
import cylerel.shared.ui.table.FixedColumnRowLayout;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableHost;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableRows;
import cylerel.shared.ui.table.TableBase;
import cylerel.shared.ui.table.UnrealizedPnlColumn;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TrackingUtil;

import instrument.InstrumentLegColumn;

import java.util.List;

import legs.LegsFeature;

import model.BaseColumnModel;

import portfolio.PortfolioPosition;

import rows.PositionRowModel;

import strings.ResourceStrings;

import uportfolio.PortfolioSorting;
import uportfolio.UPortfolio;
import uportfolio.UPortfolioType;

import util.StringUtils;

import utils.LogUtils;

/**
 * Adapter for displaying portfolio tables.
 */
public abstract class PortfolioTableAdapter extends BaseFixedColumnTableModelAdapter<RecyclerView.ViewHolder> {

    /**
     * Stays null until setHost is called; onSort uses it without a null check when a slow web
     * column is sorted.
     */
    public PortfolioHost m_host;

    /**
     * Chooses which portfolio the footer banner reads positions from.
     */
    public final UPortfolioType m_portfolioType;
    /**
     * Read once in the constructor from the overridable isFooterEnabled; a subclass override runs
     * before the subclass's own fields are set, so it must not rely on them.
     */
    public final boolean m_isFooterEnabled;

    /**
     * onBindViewHolder casts every view type 5 holder to this class, so footer holders must extend
     * it.
     */
    public abstract class BaseFooterViewHolder extends RecyclerView.ViewHolder {
        public BaseFooterViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bindFooter();
    }

    public class PortfolioFooterViewHolder extends BaseFooterViewHolder {

        public final ContractClarificationBanner brandBanner;
        public final TextView disclaimerLink;
        public final View brandLabel;
        public final View fabPlaceholder;

        public PortfolioFooterViewHolder(View rootView) {
            this(rootView, true);
        }

        /**
         * With showForDemo false no banner is created, and bindFooter skips the position update;
         * the root view must be a FixedColumnRowLayout, and its fixed column is turned off.
         */
        public PortfolioFooterViewHolder(View rootView, boolean showForDemo) {
            super(rootView);
            fabPlaceholder = itemView.findViewById(cylerel.app.R.id.fab_placeholder);
            ((FixedColumnRowLayout) itemView).setFixedColumnEnabled(false);
            brandBanner = showForDemo ? new ContractClarificationBanner(itemView, -1) : null;
            brandLabel = itemView.findViewById(cylerel.app.R.id.brandLabel);
            disclaimerLink = (TextView) itemView.findViewById(cylerel.app.R.id.disclaimer_link);
        }

        @Override
        public void bindFooter() {
            // The placeholder is visible only while the floating button is shown.
            BaseUIUtil.setVisible(fabPlaceholder, BaseUIUtil.isFabShown());
            if (brandBanner != null) {
                final UPortfolio portfolio =
                        Control.getInstance().getPortfolio(getPortfolioType(PortfolioTableAdapter.this));
                // The banner is updated only when the portfolio exists and has positions;
                // otherwise it keeps whatever it showed before.
                if (portfolio != null) {
                    List positions = portfolio.getPositions();
                    if (!positions.isEmpty()) {
                        brandBanner.update(positions, ContractClarificationOrigin.POSITION);
                    }
                }
            }
            // The brand label is visible only when branding is enabled and the app is not in demo
            // mode.
            BaseUIUtil.setVisible(brandLabel, (ControlFlags.isBrandingEnabled() && !Control.getInstance().isDemoMode()));
            BaseUIUtil.bindDisclaimerLink(disclaimerLink, null);
        }
    }

    /** Subclass should set portfolio type according to portfolio being displayed. */
    public PortfolioTableAdapter(
            TableHost host,
            UPortfolioType portfolioType,
            TableBase options,
            int requestAsofSize,
            int fixedColumnChooserId,
            int scrollableColumnChooserId,
            TableLayout layout) {
        super(
                host,
                options,
                requestAsofSize,
                fixedColumnChooserId,
                scrollableColumnChooserId,
                layout);
        this.m_portfolioType = portfolioType;
        this.m_isFooterEnabled = isFooterEnabled();
    }

    /**
     * The footer is off unless a subclass overrides this to return true.
     */
    public boolean isFooterEnabled() {
        return false;
    }

    @Override
    public boolean shouldShowFooter(int pos) {
        return true;
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // One extra item is counted for the footer; for example, 10 items from the base class with
        // the footer enabled give 11.
        if (m_isFooterEnabled && shouldShowFooter(getRows().size())) {
            count++;
        }
        return count;
    }

    @Override
    public Integer getExtraViewType(int pos, int fi, int rowViewType) {
        if (m_isFooterEnabled) {
            if (shouldShowFooter(rowViewType)) {
                // Only the position two less than fi gets view type 19; for example, with fi of
                // 12, position 10 is type 19 and every other position falls through to the base
                // class.
                if (pos == fi-2) {
                    return 19;
                }

            }
        }
        return super.getExtraViewType(pos, fi, rowViewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders bind through bindFooter, type 19 holders get no binding at all, and only
        // other types reach the base binding.
        if (holder.getItemViewType() == 5) {
            ((BaseFooterViewHolder) holder).bindFooter();
            return;
        } else if (holder.getItemViewType() == 19) {
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 5 is created here; type 19 holders are still created by the base class, since
        // createFooterHolder throws for them.
        if (viewType == 5) {
            return createFooterHolder(parent, viewType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public RecyclerView.ViewHolder createFooterHolder(
            ViewGroup parent, int viewType) {
        switch (viewType) {
            case 5:
                return newFooterHolder(inflater.inflate(
                                cylerel.app.R.layout.portfolio_recyclerview_empty_footer,
                                parent,
                                false));
            case 19:
            default:
                throw new IllegalStateException(
                        "Footer view holder not supported with type " + viewType);
        }
    }

    /**
     * Override point for a different footer holder; the default passes showForDemo as true.
     */
    public RecyclerView.ViewHolder newFooterHolder(final View itemView) {
        return new PortfolioFooterViewHolder(itemView);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Attach-aware holders are told before the base class handles the attach.
        if (holder instanceof BasePortfolioFragment.AttachAwareViewHolder) {
            ((BasePortfolioFragment.AttachAwareViewHolder) holder).onAttachedToWindow();
        }
        super.onViewAttachedToWindow(holder);
    }

    public RecyclerView.ViewHolder createRowHolder(ViewGroup parent, int viewType, int resId) {
        // With a null source the FAQ icon is hidden, because isFaqIconVisible needs a non-empty
        // hint; the click handler would open the FAQ for row 0.
        return createRowHolderWithOptions(parent, viewType, resId, false, null, 0);
    }

    public RecyclerView.ViewHolder createRowHolderWithOptions(
            ViewGroup parent,
            final int viewType,
            int resId,
            boolean applyPadding,
            String source,
            int row) {
        // The row layout is picked from the view type, the FAQ icon is wired before the row
        // content is built, and the result is wrapped by wrapRowHolder.
        TableLayout layout = getLayoutFor(viewType);
        View rowView = inflater.inflate(resId, parent, false);
        TrackingUtil.setupFaqIcon(
                rowView.findViewById(cylerel.app.R.id.header_faq_icon),
                e -> isFaqIconVisible(source, e),
                (v) -> {
                    TrackingUtil.openFaq(source, row);
                });

        return wrapRowHolder(
                viewType,
                rowView,
                createRowContent(
                        rowView,
                        buildRow(true, rowView, layout, viewType),
                        applyPadding));
    }

    @Override
    public int getScrollableRowLayoutId() {
        // When legs are enabled, both the fixed and scrollable row layouts switch to their leg
        // versions.
        if (LegsFeature.isEnabled()) {
            return cylerel.app.R.layout.leg_row_layout_scrollable;
        }
        return super.getScrollableRowLayoutId();
    }

    @Override
    public int getFixedRowLayoutId() {
        if (LegsFeature.isEnabled()) {
            return cylerel.app.R.layout.leg_row_layout_fixed;
        }
        return super.getFixedRowLayoutId();
    }

    @Override
    public int getScrollableRowId() {
        return cylerel.app.R.id.row_scrollable;
    }

    /** Sorts the portfolio by the given column. */
    @Override
    public boolean onSort(TableColumn col, Boolean asc, boolean abs, boolean noDelay) {
        // The descending flag passed on is asc != null && !ascending, which is true only when asc
        // is FALSE: null gives false, TRUE gives false, FALSE gives true.
        boolean ascending = asc == null || asc.booleanValue();
        // Instrument and leg columns both sort by INSTRUMENT; if the table model is not a
        // PortfolioTableBase, control falls through to the warning and returns false.
        if (col instanceof ContractDetailsColumn || col instanceof InstrumentLegColumn) {
            TableBase tableModel = getOptions();
            if (tableModel instanceof PortfolioTableBase) {
                PortfolioTableBase table = (PortfolioTableBase) tableModel;
                return table.applySorting(
                        PortfolioSorting.INSTRUMENT,
                        asc != null && !ascending,
                        abs,
                        noDelay);
            }
        } else if (col instanceof UnrealizedPnlColumn) {
            TableBase tableModel = getOptions();
            if (tableModel instanceof PortfolioTableBase) {
                PortfolioTableBase table = (PortfolioTableBase) tableModel;
                return table.applySorting(
                        PortfolioSorting.UNREALIZED_PL,
                        asc != null && !ascending,
                        abs,
                        noDelay);
            }
        } else if (col instanceof WebAppColumn) {
            WebAppColumn webAppColumn = (WebAppColumn) col;
            // An empty sort key skips this branch and ends at the warning below.
            String sortKey = getColumnSortKey(webAppColumn);
            if (StringUtils.isNotEmpty(sortKey)) {
                boolean hasSlowSortingOption = hasSlowSortingOption(webAppColumn);
                PortfolioSorting pSort = PortfolioSorting.fromKey(sortKey);

                boolean isSet = false;
                TableBase tableModel = getOptions();
                if (tableModel instanceof PortfolioTableBase) {
                    PortfolioTableBase table = (PortfolioTableBase) tableModel;
                    isSet =
                            table.applySorting(
                                    pSort,
                                    asc != null && !ascending,
                                    abs,
                                    noDelay);
                }
                // Progress is shown only when the sort was applied and the column is marked slow;
                // the message is REFRESHING_SORT when noDelay is set and WAIT otherwise.
                if (isSet && hasSlowSortingOption) {
                    StatefulSubscriptionActivity.ProgressState options = getHost().getOptionsMenu();
                    options.setMessage2(
                            ResourceStrings.get(
                                    noDelay
                                            ? cylerel.app.R.string.REFRESHING_SORT
                                            : cylerel.app.R.string.WAIT));
                    options.show();
                }
                return isSet;
            }
        }

        // Reached for unsupported columns, table models that are not PortfolioTableBase, and web
        // columns with an empty sort key; it logs and reports that no sort was applied.
        if (col == null) {
            LogUtils.logWarning("Portfolio.onSort called with null column");
        } else {
            LogUtils.logWarning(
                    "Portfolio doesn't support sorting by column with id="
                            + col.getId()
                            + " & Column Name="
                            + col.getName());
        }

        return false;
    }

    public String getColumnSortKey(WebAppColumn col) {
        // When the useWebSortKeys feature flag is on, the web sort key is used; otherwise the
        // plain sort key is.
        if (LogUtils.boolOrDefault(Control.getInstance().getFeatures().useWebSortKeys(), false)) {
            return col.getWebSortKey();
        } else {
            return col.getSortKey();
        }
    }


    public boolean hasSlowSortingOption(WebAppColumn column) {
        // A column is slow if any of its option items has type SLOW_SORTING; a null column is
        // never slow.
        if (column != null) {
            final List<WebColumnOptionData> options = column.getOptionsData().getItems();
            for (WebColumnOptionData option : options) {
                if (option.getType() == WebColumnOptionData.Type.SLOW_SORTING) {
                    return true;
                }
            }
        }
        return false;
    }

    public TableRows.RowHolder wrapRowHolder(
            int type, View rootView, TableRows.RowContent row) {
        // Override point for row holders; the default ignores the view type and passes null as the
        // third argument.
        return new TableRows.RowHolder(rootView, row, null);
    }

    @Override
    public void onRowClick(BaseColumnModel row) {
        // Every clicked row must be a PositionRowModel or the cast throws.
        openContractDetails((PositionRowModel) row);
    }

    public void openContractDetails(PositionRowModel row) {
        PortfolioPosition position = row.getPosition();
        // A row without a position is ignored silently; a table host that is not a
        // PortfolioTableContext is logged and nothing opens.
        if (position == null) {
            return;
        }
        TableHost tableHost = getTableHost();
        if (tableHost instanceof PortfolioTableContext) {
            PortfolioTableContext context = (PortfolioTableContext) tableHost;
            context.onPositionClickAction(position);
        } else {
            LogUtils.logError(
                    "Failed to open contract details for leg. Context is not instance of IBasePortfolioTableContext");
        }
    }

    public void refreshSortState(boolean abs) {
        // Clears the indicator whatever the value of abs.
        sortIndicator.clear();
    }

    public void refreshSortIndicator() {
        // The persisted sort is shown with the descending flag set to the opposite of the stored
        // ascending value; nothing is shown if no column matches.
        TableColumn col = findSortColumn(PersistentConfig.instance.getPortfolioSorting());
        if (col != null) {
            sortIndicator.show(
                    col,
                    !PersistentConfig.instance.isPortfolioSortingAscending(),
                    PersistentConfig.instance.isPortfolioSortingAbs());
        }
    }

    public final TableColumn findSortColumn(PortfolioSorting sorting) {
        TableColumn col;
        // With web sort keys, the sorting is mapped to its web form and its key is used as the
        // column id; without them, only INSTRUMENT and UNREALIZED_PL map to columns with those
        // ids, and every other sorting gives null.
        if (LogUtils.boolOrDefault(Control.getInstance().getFeatures().useWebSortKeys(), false)) {
            String s = PortfolioSorting.toWebSorting(sorting).getKey();
            col = getColumns().getColumnById(s);
        } else {
            String s = sorting.getKey();
            if (PortfolioSorting.INSTRUMENT.getKey().equals(s)) {
                return getColumns().getColumnById("INSTRUMENT");
            } else if (PortfolioSorting.UNREALIZED_PL.getKey().equals(s)) {
                return getColumns().getColumnById("UNREALIZED_PL");
            }
            return null;
        }
        return col;
    }

    /**
     * Static accessor that the inner footer holder uses to read this adapter's portfolio type.
     */
    public static UPortfolioType getPortfolioType(PortfolioTableAdapter portfolioTableAdapter) {
        return portfolioTableAdapter.m_portfolioType;
    }

    public static boolean isFaqIconVisible(String hint, Object h) {
        // Visible only when the tracking filter accepts the object and the hint is non-empty.
        return TrackingUtil.FAQ_ICON_FILTER.test(h) && !StringUtils.isEmpty(hint);
    }

    /**
     * The view argument is not used; the FAQ opens for the source and row alone.
     */
    public static void showFaq(String source, int row, View view) {
        TrackingUtil.openFaq(source, row);
    }

    public PortfolioHost getHost() {
        return m_host;
    }

    public void setHost(PortfolioHost host) {
        m_host = host;
    }
}
