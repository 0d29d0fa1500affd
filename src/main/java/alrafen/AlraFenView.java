/*
 * Shows a table whose rows each hold a sell cell, a price cell and a buy cell, with row views
 * built by AlraFenAdapter. The constructor wires everything in order: a touch listener, an
 * observer registered with the adapter, the symbol and exchange texts, the persisted font size, a
 * measured header row and the font-size seek bar. AlraFenDataObserver keeps the table's children
 * matched to the adapter, and AlraFenAdapter.notifyRowsChanged reaches it for partial updates.
 * Touches and focus write an interaction time into the shared subscription, and isStale reads it
 * so scrollToRow only moves the view while the user is idle. A click on a sell or buy cell either
 * selects an existing order or starts the order entry or order edit screen.
 */
package alrafen;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.broker.AppServices;

import contractdetails.ContractDetailsData;

import cylerel.shared.activity.alrafen.AlraFen;
import cylerel.shared.activity.alrafen.AlraFenLogic;
import cylerel.shared.activity.alrafen.AlraFenSubscription;
import cylerel.shared.activity.alrafen.AlraFenTable;
import cylerel.shared.valredex.ValreDexPageType;
import cylerel.shared.persistent.PersistentConfig;
import cylerel.shared.ui.table.FixedColumnTextView;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ValreDexIntentBuilder;

import orders.OrderKey;
import orders.OrderRulesResponse;

import resources.ArrayIds;
import resources.LayoutIds;
import resources.TagIds;
import resources.ViewIds;

import strings.ResourceStrings;

import tabledata.RowData;

import util.StringUtils;

import utils.LogUtils;
import utils.NumberUtils;

public class AlraFenView {
    public final QuotePageList fragment;
    /**
     * View tag key under which configureCell stores a row's index on its sell and buy cells;
     * clickListener reads it back to find the clicked row.
     */
    public static final int tagKey = TagIds.alraFenRowIndex;
    public View rootView;
    public View headerView;
    public ScrollView scrollView;
    /**
     * Measured height of the header row at the current font size. It is the minimum height of
     * every row and the unit for the scroll margins in scrollToRow.
     */
    public int rowHeight;
    public AlraFenAdapter adapter;
    public AlraFenTable table;
    public AlraFenDataObserver observer;
    public AlraFenSubscription subscription;
    public float[] fontSizes;
    /**
     * Index into fontSizes. The constructor replaces this default with the persisted value, and
     * the seek bar changes it later.
     */
    public int fontSizeIndex = 1;

    public AlraFenView(QuotePageList fragment, View fragmentView, LayoutInflater inflater, AlraFenSubscription subscription) {
        this.fragment = fragment;
        rootView = fragmentView;
        this.subscription = subscription;

        scrollView = (ScrollView) findViewById(ViewIds.alraFenScroll);
        table = (AlraFenTable) findViewById(ViewIds.alraFenTable);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN stores Long.MAX_VALUE, so now minus the interaction time is negative
                // in isStale and auto-scroll stays off while a finger is down. Up or cancel stores
                // the current time, so staleness starts 5 seconds after release.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AlraFenView.this.subscription.setInteractionTime(Long.MAX_VALUE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        AlraFenView.this.subscription.setInteractionTime(System.currentTimeMillis());
                        break;
                }
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

        // The adapter's registerDataSetObserver casts its argument to AlraFenDataObserver and
        // keeps it. That stored reference is how notifyRowsChanged reaches updateRows.
        observer = createObserver();
        adapter = new AlraFenAdapter(fragment, subscription.getAlraFen());
        adapter.registerDataSetObserver(observer);

        TextView referenceView = (TextView) findViewById(ViewIds.symbolText);
        if (referenceView != null) {
            referenceView.setText(
                    BaseUIUtil.formatSymbol(
                            BaseUIUtil.getSymbolFromIntent(getIntent())));
            BaseUIUtil.setAutomationTag(
                    referenceView,
                    referenceView.getText().toString(),
                    "SYMBOL");
        }
        //Set exchange
        TextView exchangeView = (TextView) findViewById(ViewIds.exchangeText);
        // The exchange text is set only when this extra is non-blank. The holder text view below
        // receives the extra either way, even when it is blank or absent.
        String extPosHolder = getIntent().getStringExtra("cylerel.activity.ext_pos_holder");
        if (exchangeView != null && StringUtils.isNotBlank(extPosHolder)) {
            String exchange = getIntent().getStringExtra("cylerel.activity.exchange");
            exchangeView.setText(exchange);

            BaseUIUtil.setAutomationTag(exchangeView, exchangeView.getText().toString(), "EXCHANGE");
        }
        TextView pinnedTv = (TextView)findViewById(ViewIds.extPosHolderText);
        BaseUIUtil.setExtPosHolderText(pinnedTv, extPosHolder);

        // Must run before the header is configured, because configureCell and configureRow index
        // fontSizes with fontSizeIndex.
        fontSizes = ResourceStrings.getFloatArray(ArrayIds.alraFenFontSizes);
        fontSizeIndex = loadFontSizeIndex();

        // The header uses the same layout as the data rows. A null index leaves its cells
        // untagged, and init true measures rowHeight from it.
        headerView = inflater.inflate(LayoutIds.alraFenRow, null);
        configureRow(headerView, null, true);

        setupSeekBar();
    }


    public void refresh() {
        adapter.refresh();
    }

    public AlraFenDataObserver createObserver() {
        return new AlraFenDataObserver();
    }

    public Intent createIntent(Activity owner, @SuppressWarnings("rawtypes") Class cls, Bundle b) {
        Intent intent = new Intent(owner, cls);
        intent.putExtras(b);
        return intent;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public Intent getIntent() {
        return fragment.getIntent();
    }

    /**
     * @return index of the persisted font size of the instance that is being created with this call
     * (this persisted value can be changed while the instance is used)
     */
    public int loadFontSizeIndex() {
        // Clamps the stored index to the valid range 0 to length-1. For example, with 3 font sizes
        // a stored value of 5 becomes 2 and a value of -1 becomes 0.
        return NumberUtils.clamp(
                PersistentConfig.instance.getAlraFenFont(),
                0,
                ResourceStrings.getFloatArray(ArrayIds.alraFenFontSizes).length - 1);
    }

    public final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                subscription.setInteractionTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Stale means no interaction was ever recorded (0) or more than 5000 ms have passed since the
     * last one. For example, a release at t=10000 is stale from t=15001 on, and during a touch the
     * MAX_VALUE time is never stale.
     */
    public final boolean isStale() {
        return subscription.getInteractionTime() == 0L ||
                System.currentTimeMillis() - subscription
                        .getInteractionTime() > 5000L;
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlraFen alraFen = adapter.getAlraFen();

            if (alraFen == null) return;

            // Any view other than buyCell counts as the sell side. configureCell attaches this
            // listener only to sell and buy cells.
            char orderSide = 'S';
            if (v.getId() == ViewIds.buyCell) {
                orderSide = 'B';
            }
            AlraFenLogic alraFenLogic = alraFen.getLogic();
            int rowIndex = (Integer) v.getTag(tagKey);
            if (!alraFenLogic.isRowActive(rowIndex)) {
                return;
            }

            // If the clicked row already has an order on this side, that order is selected and no
            // screen is opened.
            if (alraFenLogic.hasOrderAt(orderSide, rowIndex)) {
                alraFenLogic.selectOrder(orderSide, rowIndex);
            } else {
                // open order entry for a new or an existing order
                int orderRow = alraFenLogic.findOrderRow(orderSide);
                OrderRulesResponse orderRules = alraFenLogic.getOrderRules();

                // Without order rules, or when the clicked row has no price, the click does
                // nothing.
                if (orderRules != null) {
                    String orderPrice = alraFenLogic.getPrice(rowIndex);
                    if (!StringUtils.isNotEmpty(orderPrice)) return;

                    String orderExchange = alraFenLogic.getConidExchange();
                    boolean isEditMode = orderRow != -1;

                    Bundle b = new Bundle();

                    // In edit mode the bundle carries the order id, the clicked row's price as the
                    // new price and the order row's price as the base price.
                    if (isEditMode) {
                        long orderId = alraFenLogic.getOrderId(orderSide, orderRow);

                        b.putLong("cylerel.act.order.orderId", orderId);
                        b.putString("cylerel.activity.alrafen.newPrice", orderPrice);
                        b.putString("cylerel.activity.alrafen.basePrice",
                                alraFenLogic.getPrice(orderRow));
                    } else {
                        // For a new order, contract details are copied from the starting intent
                        // when present. If they are missing an error is logged, but the order
                        // screen still opens without them.
                        Intent i = getIntent();

                        ContractDetailsData contractDetailsData = null;
                        if (i != null) {
                            contractDetailsData = (ContractDetailsData)
                                    i.getParcelableExtra(
                                            "cylerel.contractdetails.data"
                                    );
                        }

                        if (contractDetailsData != null) {
                            b.putParcelable(
                                    "cylerel.contractdetails.data",
                                    contractDetailsData);
                            b.putString("cylerel.activity.secType", contractDetailsData.getSecType());
                        } else {
                            LogUtils.logError("AlraFenActLogic.m_listItemClick.onClick CONTRACT_DETAILS_EXTRAS was not found in intent");
                        }

                        String toolId = alraFenLogic.getToolId();
                        b.putString("cylerel.activity.alrafen.toolId", toolId);
                        b.putString("cylerel.activity.alrafen.basePrice", orderPrice);
                        b.putString("cylerel.activity.valredex.destination.tab", ValreDexPageType.ORDERS.codeName());
                        b.putBoolean("open_in_root", false);
                    }

                    // These entries are added in both modes. The rules and their id are wrapped in
                    // an OrderKey parcel.
                    b.putChar("cylerel.act.contractdetails.orderSide", orderSide);
                    b.putString("cylerel.activity.conidExchange", orderExchange);
                    b.putParcelable(
                            "cylerel.act.order.orderRules", new OrderKey(orderRules.getRules(), orderRules.getRulesId()));

                    Activity activity = fragment.getActivity();
                    // The router supplies the edit activity when an order exists on this side, and
                    // the entry activity otherwise.
                    Class orderActType = isEditMode
                            ? AppServices.getRouter().getOrderEditActivity()
                            : AppServices.getRouter().getOrderEntryActivity();
                    startActivityRW(createIntent(activity, orderActType, b));
                }
            }
        }
    };

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Opens the orders page for this contract, taking the contract, symbol and conid exchange from
     * the intent and the adapter.
     */
    public void openOrders() {
        Activity activity = fragment.getActivity();
        activity.startActivity(
                new ValreDexIntentBuilder(ValreDexPageType.ORDERS)
                        .setContract(
                                getIntent()
                                        .<ContractDetailsData>getParcelableExtra("cylerel.contractdetails.data")
                        )
                        .setSymbol(getIntent().getStringExtra("cylerel.activity.symbol"))
                        .setConidExchange(adapter.getAlraFen().getLogic().getConidExchange())
                        .setOpenInRoot(false)
                        .setTransparent(true)
                        .build(activity)
        );
    }

    public void scrollToRow(int rowIndex) {
        // Works only on an active adapter and a row index below the adapter's count.
        if (adapter.isActive() && rowIndex < adapter.getCount()) {
            RowData row = (RowData) adapter.getRows().get(rowIndex);
            // Empty rows are skipped, and so is any call while the user interacted less than 5 s
            // ago. onChanged runs first so that the table's children match the adapter before
            // their positions are read.
            if (!row.isEmpty() && isStale()) {
                observer.onChanged();
                int containerTop = scrollView.getScrollY();
                int containerBottom = containerTop +
                        scrollView.getHeight();

                int top = table.getChildAt(rowIndex).getTop();
                int bottom = top;
                // bottom equals top, so only the row's top edge is tested. No scroll happens while
                // it lies at least 2 rows below the viewport top and at least 3 rows above the
                // viewport bottom.
                if (top < containerTop + rowHeight  * 2 ||
                        bottom > containerBottom - rowHeight * 3) {
                    // Centres the row in the viewport. For example, with a viewport of 0 to 1000,
                    // rowHeight 50 and top 1500, h = 950 and goalTop = 1025.
                    int h = containerBottom - containerTop - rowHeight;
                    int goalTop = top - h / 2;

                    // A distant row is first reached with a jump to within about a row of the
                    // viewport, so the smooth scroll travels only a short way. In the example, top
                    // 1500 clamps to 1000, the view jumps there, then smoothly scrolls toward
                    // 1025.
                    int smoothTop = NumberUtils.clamp(top, containerTop - rowHeight, containerBottom);
                    if (top != smoothTop) {
                        scrollView.scrollTo(0, smoothTop);
                    }
                    // Keeps the target between 0 and the largest scroll offset, which is the table
                    // height minus the viewport height.
                    scrollView.smoothScrollTo(
                            0,
                            NumberUtils.clamp(goalTop, 0, table.getHeight() - (containerBottom - containerTop)));
                }
            }
        }
    }

    /**
     * Gives a sell or buy cell the click and focus listeners and the current font size. The row
     * index tag is written only when one is given, so a null index keeps any earlier tag.
     */
    public final void configureCell(View row, Integer rowIndex, int cellId) {
        FixedColumnTextView cell = (FixedColumnTextView) row.findViewById(cellId);
        cell.setOnClickListener(getClickListener());
        if (rowIndex != null) {
            cell.setTag(tagKey, rowIndex);
        }

        //apply currently set font size
        cell.textSize(fontSizes[fontSizeIndex]);
        cell.setTextSize(fontSizes[fontSizeIndex]);

        cell.setOnFocusChangeListener(focusListener);
    }

    /**
     * With init true, the row is measured with UNSPECIFIED specs and its height becomes the new
     * rowHeight. With init false, the last measured value is reused.
     */
    public void configureRow(View row, Integer rowIndex, boolean init) {
        configureCell(row, rowIndex, ViewIds.sellCell);
        configureCell(row, rowIndex, ViewIds.buyCell);

        FixedColumnTextView priceTV = (FixedColumnTextView) row.findViewById(ViewIds.priceCell);
        priceTV.textSize(fontSizes[fontSizeIndex]);
        priceTV.setTextSize(fontSizes[fontSizeIndex]);

        if (init) {
            // calculation of rowHeight depends on font size set inside configureCell,
            // so on font size set, the row height must be recalculated
            int spec = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED);
            row.measure(spec, spec);
            rowHeight = row.getMeasuredHeight();
        }
        // Keeps every data row at least as tall as the header at the current font size.
        row.setMinimumHeight(rowHeight);
    }

    public final void setupSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(ViewIds.fontSizeSeekBar);
        // The maximum is length-1, so a progress value maps directly to an index in fontSizes.
        seekBar.setMax(fontSizes.length - 1);
        seekBar.setProgress(fontSizeIndex);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int index, boolean isUserSet) {
                // Every progress change stores the new index and reapplies the font size to the
                // whole table.
                fontSizeIndex = index;

                applyFontSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        BaseUIUtil.attachSeekBarButtons(seekBar,
                findViewById(ViewIds.fontSizePlus),
                findViewById(ViewIds.fontSizeMinus));
    }

    public void startActivityRW(Intent intent) {
        ((QuotePageList)fragment).startActivityRWMode(intent);
    }


    /**
     * Keeps the table's child views in step with the adapter's rows. Full rebuilds come through
     * DataSetObserver callbacks, and partial updates come through updateRows.
     */
    public class AlraFenDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            int rowCount;
            int oldRowCount;

            // Changes arriving while the adapter is inactive are ignored.
            if (!adapter.isActive()) {
                return;
            }

            // The try/finally turns the updating flag off even if a getView call throws.
            table.setUpdating(true);
            try {
                rowCount = adapter.getCount();
                oldRowCount = table.getChildCount();

                // Remove now unused rows (in case of shrinking)
                // The removed rows are at the end of the table.
                for (int row = oldRowCount - 1; row >= rowCount; --row) {
                    table.removeViewAt(
                            row);
                }

                // Update all the rows
                for (int row = 0; row < rowCount; ++row) {
                    // Passing the existing child lets the adapter rebind that row's view in place.
                    adapter.getView(row,
                            table.getChildAt(row), table);
                }

                // Add any missing rows (in case of growing)
                for (int row = oldRowCount; row < rowCount; ++row) {
                    // Rows are added and removed only at the end of the table, so child i always
                    // carries tag index i. Only new rows need tagging.
                    View newRow = adapter.getView(row, null, table);
                    Integer rowIndex = new Integer(row);
                    configureRow(newRow, rowIndex, false);
                    table.addView(newRow);
                }
            } finally {
                table.setUpdating(false);
            }

            // Redraws the table once after all rows are updated.
            table.invalidate();
        }

        @Override
        public void onInvalidated() {
            // An invalidation triggers the same full rebuild as a change.
            onChanged();
        }

        /**
         * Rebinds only the listed rows in their existing child views. The row count is not changed
         * here, so growing or shrinking still needs onChanged.
         */
        public void updateRows(int[] rowNumbers) {
            if (!adapter.isActive()) {
                return;
            }

            table.setUpdating(true);
            try {
                for (int row = 0; row < rowNumbers.length; ++row) {
                    adapter.getView(rowNumbers[row],
                            table.getChildAt(rowNumbers[row]), table);
                }
            }
            finally {
                table.setUpdating(false);
            }

            table.invalidate();
        }
    }

    public void pause() {
        adapter.pause();
    }

    /**
     * The header is reconfigured with init true first, so rowHeight is remeasured at the new size
     * before any data row reuses it as its minimum height.
     */
    public void applyFontSize() {
        // reconfigure header with new font size
        configureRow(headerView, null, true);

        // store currently set font size
        PersistentConfig.instance.setAlraFenFont(fontSizeIndex);

        // apply currently set font size in already created rows
        for (int i = 0; i < table.getChildCount(); i++) {
            // A null index keeps each row's existing index tag, because configureCell writes the
            // tag only when an index is given.
            configureRow(table.getChildAt(i), null, false);
        }

        table.invalidate();
    }
}
