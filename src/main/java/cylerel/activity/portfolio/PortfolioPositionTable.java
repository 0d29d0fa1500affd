/*
 * Abstract portfolio positions table adapter. It picks its row, header and cash layouts from the
 * impact flag and builds its PortfolioPositionModel from the sorting settings in PersistentConfig.
 * It then ties the model and the table to one subscription host: either the context's existing
 * host or one the subclass creates. Each row maps to a view type: 14 cash, 15 convert-currency
 * header, 18 plain header, 13 info, and 3 or 4 for positions. onCreateViewHolder and the inner
 * PositionRowExpander build holders from those types. The expander also forwards row updates,
 * expansion and refreshes back to this table.
 */
package cylerel.activity.portfolio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import control.ControlFlags;

import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.activity.base.ValueStore;
import cylerel.shared.app.BaseClient;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.LegsRowData;
import cylerel.shared.ui.table.PositionRowHolder;
import cylerel.shared.ui.table.RowExpander;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableBase;
import cylerel.shared.ui.table.TableHost;
import cylerel.shared.ui.table.TableLayout;
import cylerel.shared.ui.table.TableLayouts;
import cylerel.shared.util.BaseUIUtil;

import java.util.List;

import model.BaseColumnModel;

import strings.ResourceStrings;

import rowviews.ActivityRowHolder;

import sorting.TableSortingModel;

import uportfolio.PortfolioSorting;
import uportfolio.UPortfolioType;

public abstract class PortfolioPositionTable extends PortfolioTableCore {
    /**
     * Mutable static flag; while it is true, the model is built with a single viewport row.
     * Nothing in this class sets it.
     */
    public static boolean impactMode;
    public static final int cashRowLayout;

    static {
        // Chosen once when the class loads, so a later change to the impact flag does not change
        // the cash layout.
        cashRowLayout = ControlFlags.isImpactEnabled() ? R.layout.impact_portfolio_cash_row : R.layout.portfolio_cash_row;
    }

    public static TableLayout getTableConfig() {
        return TableLayouts.defaultLayout();
    }

    public static int getViewportRows(PortfolioTableContext portfolioTableContext) {
        return impactMode ? 1 : portfolioTableContext.getViewportRowsCount();
    }

    /**
     * Passes the row layout, -1 and the header layout to the superclass in that order. The
     * portfolio type is forex or common, as PersistentConfig reports.
     */
    public PortfolioPositionTable(PortfolioTableContext portfolioTableContext, PortfolioPositionModel portfolioPositionModel) {
        super(portfolioTableContext, PersistentConfig.instance.isFxPortfolio() ? UPortfolioType.COMMON_FOREX : UPortfolioType.COMMON, portfolioPositionModel,
                ControlFlags.isImpactEnabled() ? R.layout.impact_portfolio_row : R.layout.portfolio_position_row, -1,
                ControlFlags.isImpactEnabled() ? R.layout.impact_table_header_row : R.layout.portfolio_table_header_row, getTableConfig());
        PortfolioHost basePortfolioSubscription = portfolioTableContext.getBasePortfolioSubscription();
        // Reuses the context's existing subscription when one exists. Otherwise the subclass
        // creates it from the model and a fresh key from the context.
        if (basePortfolioSubscription == null) {
            basePortfolioSubscription = createSubscription(getModel(), portfolioTableContext.createSubscriptionKey());
        }
        // The same host is set on both the table and the model. Sort indicators refresh only after
        // that wiring is done.
        setHost(basePortfolioSubscription);
        getModel().setSubscription(basePortfolioSubscription);
        setHasStableIds(true);
        refreshSortIndicator();
    }

    @Override
    public int getGap() {
        // In impact mode both the gap and the bottom gap use the general gap dimension instead of
        // the inherited value.
        if (ControlFlags.isImpactEnabled()) {
            return ResourceStrings.getDimenPixels(R.dimen.general_gap);
        }
        return super.getGap();
    }

    @Override
    public int getItemViewType(BaseColumnModel baseColumnModel) {
        // Every model row must be a PositionRow, or the cast throws.
        return getRowType((PortfolioPositionModel.PositionRow) baseColumnModel);
    }

    @Override
    public TableLayout getColumnConfig(int viewType) {
        // Cash rows (type 14) use the layout that layoutFor(false) returns; all other types use
        // the inherited config.
        if (viewType == 14) {
            return TableLayouts.layoutFor(false);
        }
        return super.getColumnConfig(viewType);
    }

    @Override
    public TableBase createModel(TableHost tableHost) {
        PortfolioTableContext portfolioSubscription = getPortfolioSubscription();
        PortfolioSorting portfolioSorting = PortfolioSorting.fromCode(PersistentConfig.instance.getPortfolioSorting());
        boolean ascending = PersistentConfig.instance.isPortfolioSortingAscending();
        boolean abs = PersistentConfig.instance.isPortfolioSortingAbs();
        return new PortfolioPositionModel((PortfolioPositionTable) tableHost, BaseClient.getPortfolioType(), portfolioSorting, ascending, abs, getViewportRows(portfolioSubscription), 0, null, null);
    }

    @Override
    public int getBottomGap() {
        if (ControlFlags.isImpactEnabled()) {
            return ResourceStrings.getDimenPixels(R.dimen.general_gap);
        }
        return super.getBottomGap();
    }

    @Override
    public RowExpander createRowAdapter() {
        return new PositionRowExpander();
    }

    @Override
    public void onRefresh() {
        // Runs the inherited refresh first, then reloads the model's rows.
        super.onRefresh();
        getModel().reloadRows();
    }

    @Override
    public TableSortingModel createPainter(Context context) {
        return new TableSortingModel(context, this, false);
    }

    public abstract PortfolioHost createSubscription(PortfolioPositionModel portfolioPositionModel, BaseSubscription.SubscriptionKey subscriptionKey);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 14) {
            if (ControlFlags.isImpactEnabled()) {
                return createRowHolderWithLayout(inflateRow(cashRowLayout, viewGroup), getColumnConfig(viewType), viewType);
            }
            return createRowHolder(viewGroup, viewType, cashRowLayout);
        }
        if (viewType == 15) {
            return createRowHolderWithOptions(viewGroup, viewType, R.layout.portfolio_header_row, true, getHeaderTitle(), R.string.CONVERT_CURRENCY_FAQ_HEADER);
        }
        if (viewType == 18) {
            return createRowHolderWithOptions(viewGroup, viewType, R.layout.portfolio_header_row, true, null, 0);
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    public abstract String getHeaderTitle();

    /**
     * Checks run in a fixed order: cash, convert currency, header, info. A row flagged as more
     * than one kind gets the first match. Position rows are type 3 in impact mode and 4 otherwise,
     * so only non-impact positions reach the legs-label holder in createCell.
     */
    public int getRowType(PortfolioPositionModel.PositionRow positionRow) {
        if (positionRow.isCashRow()) {
            return 14;
        }
        if (positionRow.isConvertCurrencyRow()) {
            return 15;
        }
        if (positionRow.isHeaderRow()) {
            return 18;
        }
        if (positionRow.isInfoRow()) {
            return 13;
        }
        return ControlFlags.isImpactEnabled() ? 3 : 4;
    }

    public final PortfolioTableContext getPortfolioSubscription() {
        return (PortfolioTableContext) getTableContext();
    }

    public PortfolioPositionModel getModel() {
        return (PortfolioPositionModel) getTableModel();
    }

    public void refreshModel() {
        // Resets the model's rows, unlike onRefresh, which reloads them.
        getModel().resetRows();
    }

    /**
     * Builds cells for expanded rows and routes row updates, expansion state, refreshes and the
     * value store back to the enclosing table and its host.
     */
    public class PositionRowExpander extends RowExpander {
        public RowHolder createPositionHolder(View view, PortfolioPositionModel.PositionRow positionRow) {
            return new PositionRowHolder(view);
        }

        public void updateRowWhenAttached(PortfolioPositionModel.PositionRow positionRow) {
            PortfolioPositionTable.this.updateRow(positionRow);
        }

        @Override
        public RowHolder createCell(View view, int viewType) {
            if (viewType == 4) {
                final View legsLabel = ((ViewGroup) view.getParent()).findViewById(R.id.legs_label);
                return new PositionRowHolder(view) {
                    @Override
                    public void bindRow(BaseColumnModel baseColumnModel) {
                        boolean hasLegs;
                        super.bindRow(baseColumnModel);
                        // When the metadata is null, the legs label is hidden; otherwise its
                        // visibility follows whether the contract has legs.
                        LegsRowData legsRowData = (LegsRowData) baseColumnModel.getMetadata();
                        if (legsRowData != null) {
                            hasLegs = legsRowData.getContract().getLegsInfo().hasLegs();
                        } else {
                            hasLegs = false;
                        }
                        BaseUIUtil.setVisibleOrGone(legsLabel, hasLegs);
                    }
                };
            }
            if (viewType == 14 && !ControlFlags.isImpactEnabled()) {
                return new ActivityRowHolder(PortfolioPositionTable.this.activity(), view);
            }
            return null;
        }

        @Override
        public RowHolder createRowCell(View view, BaseColumnModel baseColumnModel) {
            return createPositionHolder(view, (PortfolioPositionModel.PositionRow) baseColumnModel);
        }

        @Override
        public boolean expand(int position, List list) {
            // Expands through the inherited logic first, then records the current expanded name in
            // the model.
            boolean expanded = super.expand(position, list);
            PortfolioPositionTable.this.getModel().setExpandedName(getExpandedName());
            return expanded;
        }

        @Override
        public ValueStore getSubscription() {
            // Gets its value store from the table's host.
            return PortfolioPositionTable.this.getHost().getSubscription2();
        }

        @Override
        public void refresh() {
            PortfolioPositionTable.this.notifyChange();
        }

        @Override
        public void onRowUpdated(BaseColumnModel baseColumnModel) {
            updateRowWhenAttached((PortfolioPositionModel.PositionRow) baseColumnModel);
        }
    }
}
