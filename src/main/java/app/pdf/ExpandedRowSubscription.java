/*
 * Supplies the chart bitmap for one expanded table row, identified by this handler's string key,
 * and pushes the row's cell to a bound ExpandedRowDataListener. onActivityCreated binds the
 * listener and onActivityDestroyed unbinds it. onSubscribeRequest prepares the cell, shows a
 * loading message and requests the row from OrderFieldBase. After that, refreshRowBitmap renders
 * the selected strategy's chart and updateMessage renders message text. Every push first passes
 * isRowBound, and each push sends a new BitmapCell built from the current cell.
 */
package app.pdf;

import android.app.Activity;
import android.graphics.Bitmap;

import control.Control;
import cylerel.shared.ui.table.ExpandedRowData;
import cylerel.activity.pdf.PdfBitmaps;
import cylerel.app.R;
import cylerel.shared.activity.base.ExpandedRowDataListener;
import cylerel.shared.activity.base.SubscriptionHandler;
import cylerel.shared.activity.base.ValueStore;
import cylerel.shared.ui.table.BitmapCell;
import model.BaseColumnModel;
import strings.ResourceStrings;
import strategy.StrategyInfo;
import util.StringUtils;
import utils.LogUtils;
import messages.AccountMessage;
import fields.AccountFields;

public class ExpandedRowSubscription extends SubscriptionHandler implements ValueStore {

    /**
     * Both the message bitmaps and the chart bitmaps are drawn at these resource-defined
     * dimensions.
     */
    public static final int CHART_WIDTH = ResourceStrings.getDimensionPixelSize(R.dimen.pdf_strategy_chart_width);
    public static final int CHART_HEIGHT = ResourceStrings.getDimensionPixelSize(R.dimen.pdf_strategy_chart_height);

    public ArrayListAdapter strategy;
    public ExpandedRowDataListener activity;
    public BitmapCell rowData;

    public ExpandedRowSubscription(ArrayListAdapter strategy)
    {
        this.strategy = strategy;
    }

    /**
     * True only when a listener and a cell are present, the cell matches this handler's key, and
     * the given key equals that key. Callers pass locals read from the fields once, so the check
     * and the later use see the same objects.
     */
    public final boolean isRowBound(final String key, ExpandedRowDataListener activity, BitmapCell rowData) {
        return activity != null && rowData != null && rowData.matchesKey(getKey()) && StringUtils.isEqual((String) getKey(), key);
    }

    public void clearRow(String key)
    {
        // The key argument is not consulted; the state is always reset with nulls.
        restoreState(null, null);
    }

    public void refreshRow(String key)
    {
        final ExpandedRowDataListener activity = this.activity;
        final BitmapCell data = rowData;
        if (isRowBound(key, activity, data))
        {
            activity.onExpandedRowDataUpdate(new BitmapCell(data));

            if (Control.isDebugMode())
                LogUtils.logWithFlag("Row force update called :" + key, true);
        }
    }

    @Override
    public ExpandedRowData resolve(BaseColumnModel column)
    {
        return (ExpandedRowData) column.getValue();
    }

    @Override
    public String getValue(String key)
    {
        return key;
    }

    public boolean updateMessage(String msg0, Integer code, boolean underlying, AccountMessage accountMessage) {
        // The key comes from the account message's ACCOUNT_ID field; a null message gives a null
        // key.
        final String key = accountMessage == null ? null : AccountFields.ACCOUNT_ID.getValue(accountMessage.getFields());
        final ExpandedRowDataListener activity = this.activity;
        final BitmapCell data = rowData;
        if (isRowBound(key, activity, data)) {
            // Overwrites the row's chart with the message text at chart size. The return value
            // tells the caller whether this row took the message.
            final Bitmap bitmap = PdfBitmaps.createMessageBitmap(CHART_WIDTH, CHART_HEIGHT, msg0);
            data.setBitmap(bitmap, null);
            activity.onExpandedRowDataUpdate(new BitmapCell(data));
            return true;
        } else {
            return false;
        }
    }

    public void refreshRowBitmap()
    {
        final StrategyInfo info = OrderFieldBase.getInstance().getSelectedStrategy();
        final ExpandedRowDataListener activity = this.activity;
        final BitmapCell data = rowData;
        // Nothing happens when no strategy is selected or the selected strategy's key is not this
        // row's key.
        if (info != null && isRowBound(info.getKey(), activity, data))
        {
            final Bitmap bitmap = PdfBitmaps.createChartBitmap(CHART_WIDTH, CHART_HEIGHT, info);
            data.setBitmap(bitmap, null);
            activity.onExpandedRowDataUpdate(new BitmapCell(data));
        }
    }

    @Override
    public void clear(Object key) {
        // Clearing re-pushes the row's current cell to the listener; it does not drop it.
        refreshRow((String)key);
    }

    @Override
    public void onActivityCreated(Activity activity)
    {
        // A non-listener activity is logged and ignored, and any existing binding is kept.
        if (!(activity instanceof ExpandedRowDataListener)) {
            LogUtils.logError("Unable to bind to non " + ExpandedRowDataListener.class.getSimpleName() + "activity: " + activity);
            return;
        }

        this.activity = (ExpandedRowDataListener) activity;

        // An activity that binds while the subscription is already active gets the current cell at
        // once.
        if (isSubscribed()) {
            refreshRow((String)getKey());
        }
    }

    @Override
    public void onSubscribeRequest()
    {
        final String key = (String)getKey();
        // The existing cell is reused when it already belongs to this key; otherwise a fresh one
        // replaces it.
        if (rowData == null || !rowData.matchesKey(key))
            rowData = new BitmapCell(key);

        final String msg = ResourceStrings.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
        final Bitmap bitmap = PdfBitmaps.createMessageBitmap(CHART_WIDTH, CHART_HEIGHT, msg);
        rowData.setBitmap(bitmap, msg);
        // The listener is used without a null check, so an activity must be bound before a
        // subscription request.
        activity.onExpandedRowDataUpdate(new BitmapCell(rowData));

        // The request carries this handler's key, the key from the row params and the strategy
        // adapter's maximum leg count.
        OrderFieldBase.getInstance().requestRow(key, ((ExpandedRowData) getParams()).getKey(), strategy.getPdfMaxLegs());
    }

    @Override
    public void onUnsubscribeRequest(Object key)
    {
        clearRow((String)key);
    }

    @Override
    public String createHandlerName() {
        return "PdfExpandedRowSubscription";
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!(activity instanceof ExpandedRowDataListener)) {
            LogUtils.logError("Unable to unbind from non " + ExpandedRowDataListener.class.getSimpleName() + " activity: " + activity);
            return;
        }

        // The reference is cleared only for listener activities, matching the check in
        // onActivityCreated.
        this.activity = null;
    }
}
