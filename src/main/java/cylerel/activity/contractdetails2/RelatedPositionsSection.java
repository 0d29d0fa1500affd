/*
 * Shows positions related to the current contract as a table inside a contract details section,
 * with a row count in the title. createContent builds the table adapter around the controller's
 * positions model and hands the adapter's model back to the controller; initViews then sets that
 * adapter on the list. updateFromRecord hides the section when the record has no related-positions
 * conid. Otherwise it points the model at that conid and the subscription's account. The list does
 * not scroll on its own: refreshHeight sets its height to the sum of its rows' measured heights
 * whenever the row count changes.
 */
package cylerel.activity.contractdetails2;

import fields.FieldIds;
import fields.FieldSet;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.broker.AppServices;
import contractdetails.ContractDetailsHolder;
import control.ContractInfo;
import control.Record;

import cylerel.app.R;
import cylerel.shared.persistent.CdSection;
import cylerel.shared.ui.table.FixedColumnTableLayoutManager;
import cylerel.shared.ui.table.OneWayScrollPaceableRecyclerView;
import cylerel.shared.ui.table.RowClickSupport;
import cylerel.shared.ui.table.TableHost;
import cylerel.shared.ui.table.TableLayout;

import conid.ConidKey;

import contractdetails.ContractDetailsData;

import strings.ResourceStrings;

import util.StringUtils;

/**
 * Related positions section.
 * A wrapper for the base section UI.
 */
public class RelatedPositionsSection extends BaseCdSectionWrapper {
    public static CdSection persistentType = CdSection.RELATED_POSITIONS;

    public static final FieldSet sectionTag = new FieldSet(FieldIds.RELATED_POSITIONS);

    /**
     * Read from resources when the class loads, and used as the gap for both the layout manager
     * and the adapter.
     */
    public static final int gap = (int) ResourceStrings.getDimension(R.dimen.general_gap);

    public TextView counter;

    public ScrollableTableHeaderRow adapter;

    public OneWayScrollPaceableRecyclerView positionsList;
    /**
     * -1 matches no real row count, so the next refreshHeight always recomputes.
     */
    public int lastItemCount = -1;

    public RelatedPositionsSection(ViewGroup superParent, ContractDetailsHost activity, ContractDetailsHolder contractDetailsHolder) {
        super(persistentType.getId(), superParent, activity, contractDetailsHolder, R.layout.contract_details_section_related_positions, persistentType.getName());
    }

    public static ScrollableTableHeaderRow getAdapter(RelatedPositionsSection section) {
        return section.adapter;
    }

    public static OneWayScrollPaceableRecyclerView getPositionsList(RelatedPositionsSection section) {
        return section.positionsList;
    }

    @Override
    public FieldSet getFieldSet() {
        return sectionTag;
    }

    @Override
    public void initViews() {
        super.initViews();

        positionsList = getContentView().findViewById(R.id.related_positions_list);

        FixedColumnTableLayoutManager layout = new FixedColumnTableLayoutManager(
            getContentView().getContext(), (int) ResourceStrings.getDimension(R.dimen.max_scroll), gap);

        positionsList.setLayoutManager(layout);
        // With nested scrolling off and the height fixed to the rows' total, the list scrolls with
        // the page instead of by itself.
        positionsList.setHasFixedSize(true);
        positionsList.setNestedScrollingEnabled(false);
        // With no item animator, row changes appear without animation.
        positionsList.setItemAnimator(null);
        // The adapter field is assigned only in createContent.
        positionsList.setAdapter(adapter);
        positionsList.setOnRowClickListener(new RowClickSupport.OnRowClickListener() {
            @Override
            public void onRowClick(int position, RecyclerView.Adapter adapter) {
                ContractInfo clicked =
                    ((RelatedPositionsTableRow)
                            RelatedPositionsSection
                                .getAdapter(RelatedPositionsSection.this)
                                .getRowAt(position))
                        .record();
                // The key carries the clicked row's conid and security type, and becomes the data
                // extra of the new contract details screen.
                ConidKey key = new ConidKey(clicked.conid());
                key.setSecType(clicked.secType());
                Intent newIntent = new Intent(getHost().activity(), AppServices.getRouter().getContractDetailsActivity());
                newIntent.putExtra("cylerel.contractdetails.data", new ContractDetailsData(key));
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of the
                // target in the task, so hops between contract details screens do not keep
                // stacking.
                if (getHost().launchedFromContractDetails()) {
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                getHost().activity().startActivity(newIntent);
            }
        });

        // Skip refreshing the height if the list is no longer attached to the window.
        positionsList.post(new Runnable() {
            @Override
            public void run() {
                // Posting runs the first height refresh later on the UI thread, after the current
                // view work has finished.
                if (RelatedPositionsSection.getPositionsList(RelatedPositionsSection.this).isAttachedToWindow()) {
                    refreshHeight();
                }
            }
        });
    }

    @Override
    public View createTitleView(String title) {
        final View view = super.createTitleView(title);

        ViewGroup container = view.findViewById(R.id.sectionTitleExtraContainer);

        LayoutInflater.from(view.getContext()).inflate(R.layout.contract_details_section_related_positions_header,
            container);

        // The counter lives in the inflated header, so it is looked up in the container.
        counter = container.findViewById(R.id.counter);

        return view;
    }

    @Override
    public void updateFromRecord(Record r) {
        String conId = r.getRelatedPositionsConid();

        // Returns early when the section is hidden, leaving the model and the counter as they
        // were.
        if (updateVisibility(conId))
            return;

        RelatedPositionsTableModel adapterModel = adapter.getScrollableCell();

        if (adapterModel != null) {
            adapterModel.setConid(conId, getHost().getSubscription().getAccount());
            // The counter shows the model's row count right after the conid is set; for example, 3
            // rows show "3".
            String itemCount = Integer.toString(adapterModel.getRowCount());

            counter.setText(itemCount);
        }
        else {
            // Without a model the counter is blank.
            counter.setText("");
        }
    }

    /**
     * Creates the table adapter for the positions model of the section subscription.
     * @param object from subscription
     */
    @Override
    public void createContent(Object object) {
        RelatedPositionsController subscription = (RelatedPositionsController) getSectionSubscription();

        RelatedPositionsTableModel listModel = subscription.getPositionsModel();

        adapter = new ScrollableTableHeaderRow(
            new TableHost.ActivityHost(getHost().activity()),
            this,
            listModel,
            R.layout.related_positions_row,
            gap,
            new TableLayout(TableLayout.columnsOf(new RelatedPositionsSymbolColumn()))
        );

        // The controller is given the adapter's model, so it forwards its events to the model the
        // adapter uses.
        subscription.setPositionsModel(adapter.getScrollableCell());
    }

    @Override
    public void setExpanded(boolean open) {
        super.setExpanded(open);
        // Force recalculation
        lastItemCount = -1;
        refreshHeight();
    }

    /**
     * Check if the section visibility needs an update. If needed, update it.
     * Return true if the section is going to be hidden, false otherwise.
     * @param conId - related positions con id parameter
     */
    public final boolean updateVisibility(String conId) {
        // An empty related-positions conid hides the section; any other value shows it.
        boolean hidden = StringUtils.isEmpty(conId);

        // Visibility is written only when it differs from the current value.
        if (getContentView().getVisibility() != (hidden ? View.GONE : View.VISIBLE))
            getContentView().setVisibility(hidden ? View.GONE : View.VISIBLE);

        return hidden;
    }


    /** The table's header or rows changed: the list's height follows its rows. */
    public void onHeaderChanged() {
        if (positionsList != null) {
            // Posted so the height is recomputed after the header or row change has been applied.
            positionsList.post(this::refreshHeight);
        }
    }

    public ScrollableTableHeaderRow getAdapterModel() {
        return adapter;
    }

    public void refreshHeight() {
        if (positionsList == null)
            return;

        final int oldCount = lastItemCount;
        final int newCount = adapter.getItemCount();
        // Only a change in row count triggers a new measurement; content changes that keep the
        // same count keep the old height.
        if (newCount != oldCount) {
            lastItemCount = newCount;
            ViewGroup.LayoutParams layoutParams = positionsList.getLayoutParams();
            // The computed sum below replaces it.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            int heightSum = 0;

            // Rows may be at most the list's current width.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(positionsList.getWidth(), View.MeasureSpec.AT_MOST);

            for (int i = 0; i < newCount; i++) {
                int type = adapter.getItemViewType(i);
                // A new view holder is created for each row's view type and then measured.
                RecyclerView.ViewHolder vh = adapter.onCreateViewHolder(null, type);

                View view = vh.itemView;

                // An UNSPECIFIED height spec lets each row report its natural height.
                view.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);

                int height = view.getMeasuredHeight();

                heightSum += height;
            }

            // For example, three rows measuring 40, 40 and 56 pixels give a list height of 136.
            layoutParams.height = heightSum;

            positionsList.setLayoutParams(layoutParams);
            positionsList.requestLayout();
        }
    }
}
