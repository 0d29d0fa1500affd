/*
 * Shows option expiration rows in a portfolio-style recycler table. When the view is created, it
 * builds an ExpirationAdapter around the subscription and that subscription's data provider. It
 * then attaches an empty-state text view, a scroll listener and a row click listener. The base
 * class uses the adapter both as the table controller and as the portfolio table core. Clicks on
 * data rows go to onPositionItemClick, and header and separator rows are ignored.
 */
package cylerel.impact.options;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cylerel.activity.exercise.ExpirationAdapter;
import cylerel.activity.exercise.ExpirationDataProvider;
import cylerel.activity.exercise.ExpirationRowItem;
import cylerel.activity.exercise.ExpirationSubscription;
import cylerel.activity.portfolio.BaseRegularPortfolioFragment;
import cylerel.activity.portfolio.PortfolioTableCore;
import cylerel.app.R;
import cylerel.shared.activity.base.BaseSubscription;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.ui.table.TableController;

import utils.LogUtils;

public class ImpactOptionExpirationListFragment extends BaseRegularPortfolioFragment<ExpirationSubscription> {

    /**
     * Set in onViewCreatedGuarded, so it is null until the view exists; adapter(),
     * regularPortfolioAdapter() and onViewportPositionChanged all read it.
     */
    private ExpirationAdapter m_adapter;


    @Override
    public boolean useStaticSubscriptionKey() {
        return false;
    }

    @Override
    public ExpirationSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... objs) {
        // Built with a null first argument and the given key only; any extra objs are ignored.
        return new ExpirationSubscription(null, subscriptionKey);
    }

    @Override
    public int listId() {
        return R.id.impact_option_expiration_list;
    }

    @Override
    public int layoutResId() {
        return R.layout.impact_option_expiration_list;
    }

    @Override
    public TableController adapter() {
        return m_adapter;
    }

    @Override
    public PortfolioTableCore regularPortfolioAdapter() {
        return m_adapter;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // deliberately empty
    }

    @Override
    public void onViewportPositionChanged(int firstVisiblePosition) {
        m_adapter.viewportHandler().onPositionChanged(firstVisiblePosition, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // The recycler view is initialised before the adapter is built, and the adapter is
        // attached to it further down.
        initRecyclerView();
        final ExpirationSubscription subscription = getOrCreateSubscription();
        // The data provider is cast to ExpirationDataProvider, so the subscription must expose one
        // of that type or a ClassCastException is thrown here.
        m_adapter = new ExpirationAdapter(this, subscription, (ExpirationDataProvider) subscription.dataProvider());

        final TextView emptyView = view.findViewById(R.id.empty_view);
        m_adapter.setEmptyView(emptyView);
        getRecyclerView().setAdapter(m_adapter);

        OneWayScrollPaceableRecyclerView table = getRecyclerView();
        table.addOnScrollListener(new ScrollListener());

        // Only the row number is passed on; the clicked view is not used.
        table.setOnRowClickListener((rowNum, v) -> onRowClick(rowNum));
    }

    public void onRowClick(final int rowNum) {
        final int size = m_adapter.rows().size();
        // Row numbers at or past the adapter's row count are logged and dropped. With 5 rows,
        // valid indexes are 0 to 4, so rowNum 5 is rejected.
        if (rowNum < size) {
            final ExpirationRowItem row = (ExpirationRowItem) m_adapter.getItem(rowNum);
            // Header and separator rows stop here; only other rows reach onPositionItemClick,
            // together with their record.
            if (row.isHeader() || row.isSeparator()) return;
            onPositionItemClick(rowNum, row, row.record());
        } else {
            LogUtils.logError("ignored click on row num " + rowNum + " since out of rows num=" + size);
        }
    }
}
