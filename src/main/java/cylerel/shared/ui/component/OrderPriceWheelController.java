/*
 * Drives an order-entry price wheel tied to an optional market-data record: wheel values are
 * formatted and parsed through the PriceRules, and a quote panel above the wheel shows bid, ask
 * and last. When a record is given, the first PriceWheelItem built registers one RecordListener,
 * kept in the shared recordListener field. Each record update formats the prices and hands them to
 * PriceInfoView, which repaints its rows 100 ms later on its Handler. The same update also rebinds
 * every row of that item's content layout. Taps on quote rows select the matching text view,
 * buy/sell and action rows change the order type through orderHandler, and unsubscribe detaches
 * the shared listener.
 */
package cylerel.shared.ui.component;

import fields.FieldIds;
import fields.FieldSet;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import control.OrderPriceUtils;
import control.PriceRules;
import control.Record;
import control.RecordListener;

import cylerel.shared.activity.orders.BaseOrderParamItem;
import cylerel.shared.activity.orders.OrderEntryDataHolder;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.activity.dalvarel.PriceWheelTextViewContainer;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.Refreshable;

import orders.OrderTypeToken;
import orders.OrderTypeWithFlags;

import resources.DimenResIds;
import resources.LayoutIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

public class OrderPriceWheelController extends LadderPriceWheel implements Refreshable {
    /**
     * Fields the shared record listener subscribes to, returned from its fields().
     */
    public static final FieldSet defaultStyle = new FieldSet(FieldIds.BID, FieldIds.ASK, FieldIds.LAST);
    /**
     * Shown in place of missing prices; a wheel item carrying this text is not selectable (see
     * onItemClicked).
     */
    public static final String placeholder = ResourceStrings.getString(StringIds.price_placeholder);

    public final OrderEntryDataHolder orderHandler;
    public final BaseOrderParamItem priceModel;
    public final PriceRules priceContext;
    public final Record record;
    public final boolean showInput;

    public final PriceInfoView infoView;
    /**
     * Set by the first PriceWheelItem built while infoView exists; null until then, and
     * unsubscribe skips removal while it is null.
     */
    public RecordListener recordListener;

    public OrderPriceWheelController(ViewGroup root, double value, PriceRules priceContext, Record record, boolean showBidAskLink, OrderEntryDataHolder orderHandler, BaseOrderParamItem priceModel, boolean showInput) {
        super(root, value, showBidAskLink);
        this.orderHandler = orderHandler;
        this.priceModel = priceModel;
        this.priceContext = priceContext;
        this.record = record;

        View tableContainer = root.findViewById(ViewIds.table_container);
        View bindContainer = root.findViewById(ViewIds.bind_container);
        // The header stays hidden until the wheel's first item applies the record's prices.
        bindContainer.findViewById(ViewIds.header).setVisibility(View.GONE);

        // Without a record the quote panel is hidden and infoView stays null, which also keeps
        // PriceWheelItem from subscribing.
        bindContainer.setVisibility(hasRecord() ? View.VISIBLE : View.GONE);
        infoView = hasRecord() ? new PriceInfoView(bindContainer, tableContainer, showBidAskLink, priceModel.showMarketButton(), orderHandler.side()) : null;
        this.showInput = showInput;
    }

    @Override
    public WheelView createItemView(View.OnClickListener l, String value) {
        // With showInput off the item gets a null selected value, so its rows are bound with a
        // null selection.
        return new PriceWheelItem(getContainer(), l, !showInput ? null : value);
    }

    @Override
    public void onItemClicked(String value) {
        // Placeholder rows stand for missing prices, so a tap on one is only logged and never
        // reaches the base wheel.
        if (!StringUtils.areEqual(value, placeholder)) {
            super.onItemClicked(value);
        } else {
            LogUtils.logInfo("PriceWheelConrollerForDropDown.onItemClicked ignored " + value);
        }
    }

    @Override
    public String formatPrice(double price) {
        // Double.MIN_VALUE is the no-value marker (see PriceWheelItem.formatPrice); any other
        // price is scaled by getMultiplier before rule formatting, so with a multiplier of 100,
        // 0.25 is formatted from 25.
        return price == Double.MIN_VALUE ? PriceRules.NO_VALUE : OrderUtils.formatPrice(price * getMultiplier(), priceContext);
    }

    @Override
    public Double parseValue(String s) {
        // Special tokens short-circuit to a fixed value before any lookup. Otherwise a
        // rule-defined token resolves through priceContext.lookup, plain text falls back to the
        // base parser, and values the rules reject become null.
        if (PriceRules.isSpecialToken(s)) {
            return PriceRules.SPECIAL_TOKEN_VALUE;
        }
        final OrderPriceUtils priceUtils = priceContext.lookup(s);
        final double v = priceUtils != null ? priceUtils.value(): super.parseValue(s);
        return PriceRules.isInvalid(v) ? null : v;
    }

    @Override
    public void unsubscribe() {
        // Either may be null: no record was given, or no item has subscribed yet.
        if (record != null && recordListener != null) {
            record.removeListener(recordListener);
        }
    }

    public final void submitOrderType() {
        // Used by the buy and sell rows: switches the order to a mid-price type, passing true to
        // setOrderType.
        orderHandler.setOrderType(new OrderTypeWithFlags(OrderTypeToken.MIDPRICE.getCode()), true);
    }

    public boolean hasRecord() {
        return record != null;
    }

    @Override
    public LadderItem[] adjustLevels(PriceLadder bonder) {
        // The floor depends on the rules: allowed negatives give -1,000,000, allowed zero gives 0,
        // otherwise one tick. E.g. tick 0.05 with neither allowed: min is 0.05, and an anchor of
        // 0.02 is raised to 0.05.
        final double min;
        if (priceContext.allowsNegative()) {
            min = -1000000D;
        } else if (priceContext.allowsZero()) {
            min = 0D;
        } else {
            min = bonder.getTickSize();
        }
        // Works on a copy so the caller's ladder keeps its own bounds; the copy starts with empty
        // predefined tables (see PriceLadder's copy constructor).
        bonder = bonder.copy().setMinPrice(min);
        if (bonder.getAnchorPrice() < min) {
            bonder.setAnchorPrice(min);
        }
        return super.adjustLevels(bonder);
    }

    // support methods

    public class PriceInfoView extends Handler {
        /**
         * Quote panel bound to views under bindContainer; as a Handler it defers repaints, and the
         * row views here are looked up once in the constructor.
         */
        public final View rootView, bidRow, askRow, lastRow, headerView, actionRow, buyRow, sellRow;
        public final TextView bidText, askText, lastText, bidLabel, askLabel, lastLabel, bidValue, askValue, lastValue, quoteRow;
        /**
         * Latest strings from setPrices; read only when updateRunnable runs.
         */
        public String bidPrice, askPrice, lastPrice, closePrice;

        /**
         * An empty bid or ask shows the placeholder and hides its change view.
         */
        public final Runnable updateRunnable = new Runnable() {
            @Override public void run() {
                if (StringUtils.isNotEmpty(bidPrice)) {
                    bidText.setText(bidPrice);
                } else {
                    bidText.setText(placeholder);
                    if (bidValue != null) {
                        bidValue.setVisibility(View.GONE);
                    }
                }
                if (StringUtils.isNotEmpty(askPrice)) {
                    askText.setText(askPrice);
                } else {
                    askText.setText(placeholder);
                    if (askValue != null) {
                        askValue.setVisibility(View.GONE);
                    }
                }
                // Last shows only when bid and ask are present too, and turns into the placeholder
                // when equal to either: bid 10.00, ask 10.05, last 10.05 shows the placeholder on
                // the last row.
                if (StringUtils.isNotEmpty(lastPrice) && StringUtils.isNotEmpty(bidPrice) && StringUtils.isNotEmpty(askPrice)) {
                    // don't show a last price that duplicates ask or bid
                    lastText.setText(
                        StringUtils.areEqual(lastPrice, askPrice) ||
                        StringUtils.areEqual(lastPrice, bidPrice) ?
                                placeholder : lastPrice
                    );
                } else {
                    lastText.setText(placeholder);
                    if (lastValue != null) {
                        lastValue.setVisibility(View.GONE);
                    }
                }
                // Change views are refreshed against closePrice only for prices that are present;
                // the last one uses the same three-way test as the last row.
                if (askValue != null && StringUtils.isNotEmpty(askPrice)) {
                    PriceWheelTextViewContainer.applyChange(closePrice, askValue);
                }
                if (lastValue != null && StringUtils.isNotEmpty(lastPrice) && StringUtils.isNotEmpty(bidPrice) && StringUtils.isNotEmpty(askPrice)) {
                    PriceWheelTextViewContainer.applyChange(closePrice, lastValue);
                }
                if (bidValue != null && StringUtils.isNotEmpty(bidPrice)) {
                    PriceWheelTextViewContainer.applyChange(closePrice, bidValue);
                }
                // The first repaint reveals the header that the outer constructor hid.
                if (headerView.getVisibility() != View.VISIBLE) {
                    headerView.setVisibility(View.VISIBLE);
                }
                // rootView is the table container passed in by the outer constructor; its width is
                // set to MATCH_PARENT on every repaint.
                rootView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        };

        /**
         * bindContainer holds the quote rows; root is kept only for the width change in
         * updateRunnable.
         */
        public PriceInfoView(final View bindContainer, final View root, boolean showBidAskLink, boolean showMarketButton, char side) {
            this.rootView = root;

            bidRow = bindContainer.findViewById(ViewIds.bid_row);
            lastRow = bindContainer.findViewById(ViewIds.last_row);
            askRow = bindContainer.findViewById(ViewIds.ask_row);

            actionRow = bindContainer.findViewById(ViewIds.action_row);

            bidText = (TextView) bindContainer.findViewById(ViewIds.bid_text);
            askText = (TextView) bindContainer.findViewById(ViewIds.ask_text);
            lastText = (TextView) bindContainer.findViewById(ViewIds.last_text);
            quoteRow = (TextView) bindContainer.findViewById(ViewIds.quote_row);
            buyRow = bindContainer.findViewById(ViewIds.buy_row);
            sellRow = bindContainer.findViewById(ViewIds.sell_row);

            bidLabel = (TextView) bindContainer.findViewById(ViewIds.bid_label);
            askLabel = (TextView) bindContainer.findViewById(ViewIds.ask_label);
            lastLabel = (TextView) bindContainer.findViewById(ViewIds.last_label);

            // Change views may be absent from the layout, so every use checks for null; they start
            // hidden here.
            askValue = (TextView) bindContainer.findViewById(ViewIds.ask_value);
            lastValue = (TextView) bindContainer.findViewById(ViewIds.last_value);
            bidValue = (TextView) bindContainer.findViewById(ViewIds.bid_value);

            // init
            for (View view : new View[]{askValue, lastValue, bidValue}) {
                if (view != null) view.setVisibility(View.GONE);
            }
            bidLabel.setText(ResourceStrings.getString(StringIds.bid).toUpperCase());
            askLabel.setText(ResourceStrings.getString(StringIds.ask).toUpperCase());
            lastLabel.setText(ResourceStrings.getString(StringIds.last).toUpperCase());

            headerView = bindContainer.findViewById(ViewIds.header);

            // clear info row
            bidText.setText("");
            askText.setText("");
            lastText.setText("");

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quote rows map to their price text, buy/sell rows switch the order type and
                    // pass null, and quoteRow or the container select themselves.
                    View targetView = view;

                    if (view == bidRow) {
                        targetView = bidText;
                    } else if (view == askRow) {
                        targetView = askText;
                    } else if (view == lastRow) {
                        targetView = lastText;
                    } else if (view == buyRow || view == sellRow) {
                        submitOrderType();
                        targetView = null;
                    }
                    selectView(targetView);
                }
            };

            bidRow.setOnClickListener(clickListener);
            askRow.setOnClickListener(clickListener);
            lastRow.setOnClickListener(clickListener);

            quoteRow.setOnClickListener(clickListener);
            buyRow.setOnClickListener(clickListener);
            sellRow.setOnClickListener(clickListener);

            // At most one of buy or sell shows: the one matching side, 'B' or 'S', and only with
            // the market button enabled.
            BaseUIUtil.setVisible(quoteRow, showBidAskLink);
            BaseUIUtil.setVisible(buyRow, showMarketButton && side == 'B');
            BaseUIUtil.setVisible(sellRow, showMarketButton && side == 'S');
            bindContainer.setOnClickListener(clickListener);

            // The action row gets a listener only when it is shown.
            boolean showActionButton = priceModel.showActionButton();
            BaseUIUtil.setVisible(actionRow, showActionButton);

            if (showActionButton) {
                actionRow.setOnClickListener(this::onActionClicked);
            }
        }

        /**
         * Each call posts another run 100 ms later without removing earlier ones; every run reads
         * the fields at run time, so the latest values win.
         */
        public final void setPrices(String bidPrice, String askPrice, String lastPrice, String closePrice) {
            this.bidPrice = bidPrice;
            this.askPrice = askPrice;
            this.lastPrice = lastPrice;
            this.closePrice = closePrice;
            this.postDelayed(updateRunnable, 100L);
        }

        public final void onActionClicked(View v) {
            // Clears the entered price and switches to a market order, passing false to
            // setOrderType, then selects the tapped row.
            priceModel.setValue(null); // reset price
            orderHandler.setOrderType(new OrderTypeWithFlags(OrderTypeToken.MARKET.getCode()), false);
            selectView(v);
        }
    }

    public final class PriceWheelItem extends ItemWheelView {
        /**
         * Null when showInput is off; passed into every row binding of this item.
         */
        public final String selectedValue;

        public PriceWheelItem(ViewGroup group, View.OnClickListener clickListener, String value) {
            super(group, clickListener, value);
            selectedValue = value;
            // subscribe once to record updates
            if (infoView != null && recordListener == null) {
                // One listener serves the whole controller: later items see recordListener set and
                // skip this block, so live updates rebind only the rows of the item that
                // subscribed.
                recordListener = new RecordListener() {
                    @Override
                    public FieldSet fields() { return defaultStyle; }

                    @Override
                    public void onRecordChanged(Record record) {
                        // Bid and ask come out null when empty, while an empty last becomes the
                        // placeholder. Close is passed through unformatted and read from the
                        // callback argument rather than the controller's record.
                        final String bid =  formatPrice(OrderPriceWheelController.this.record.bidPrice());
                        final String ask =  formatPrice(OrderPriceWheelController.this.record.askPrice());
                        final String last =  StringUtils.isNotEmpty(OrderPriceWheelController.this.record.lastPrice()) ?
                                formatPrice(OrderPriceWheelController.this.record.lastPrice()) : placeholder;
                        final String closePrice = record.closePrice();

                        infoView.setPrices(bid, ask, last, closePrice);
                        // update existing view on fly:
                        final LinearLayout layout = PriceWheelItem.this.getContentLayout();
                        // Rebinding is posted to the layout's message queue; every child must be a
                        // PriceWheelTextViewContainer or the cast fails.
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i=0;i<layout.getChildCount(); i++) {
                                    ((PriceWheelTextViewContainer)layout.getChildAt(i)).bindPrices(bid, ask, last, selectedValue, closePrice);
                                }
                            }
                        });
                    }
                };
                record.addListener(recordListener);
                // the prices the record already holds show at once (a quiet quote sends no update)
                recordListener.onRecordChanged(record);
            }
        }

        @Override
        public ItemViewHolder createItemHolder(LayoutInflater inflater) {
            // New rows start with no prices, only this item's selected value, until the next
            // record update rebinds them.
            PriceWheelTextViewContainer itemHolderContainer = (PriceWheelTextViewContainer) inflater.inflate(LayoutIds.price_wheel_item, null, false);
            itemHolderContainer.bindPrices(null, null, null, selectedValue, null);
            return new ItemViewHolder(itemHolderContainer.getTextView(), itemHolderContainer);
        }

        public final String formatPrice(String price) {
            // Empty strings give null. Unparsable ones fall back to Double.MIN_VALUE, the no-value
            // marker, before formatting.
            return StringUtils.isNotEmpty(price) ? OrderPriceWheelController.this.formatPrice(OrderPriceWheelController.this.parseOrDefault(price, Double.MIN_VALUE)).trim() : null;
        }

        @Override
        public void loadResources(Resources resources) {
            super.loadResources(resources);
            // Row height comes from the price-wheel dimension resource and padding is removed,
            // after the base class loads its own values.
            setItemHeight(ResourceStrings.getDimension(DimenResIds.price_wheel_item_height));
            setItemPadding(0);
        }
    }
}
