package cylerel.shared.ui;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import control.Record;
import cylerel.activity.contractdetails.BasePricePanel;
import cylerel.shared.util.BaseUIUtil;
import fields.FieldIds;

/**
 * A price panel whose subclass names its last price, change and change percent views: every
 * record update (updateFromRecord) fills them through updatePanel, the last price through
 * updateLastPrice (the close price while the contract has no last price), the changes through
 * setChangeText / setChangePercentText, coloured by their sign.
 */
public abstract class PricePanelBase extends BasePricePanel {

    public PricePanelBase(View view) {
        super(view);
    }

    public abstract List<TextView> lastPriceViews();

    public abstract List<TextView> changeViews();

    public abstract List<TextView> changePercentViews();

    public abstract String loggerName();

    @Override
    public List<TextView> getLastViews() {
        return lastPriceViews();
    }

    @Override
    public List<TextView> getChangeViews() {
        return changeViews();
    }

    /** A record update: the panel shows the record's last price. */
    @Override
    public void updateFromRecord(Record record) {
        if (record != null) {
            updatePanel(record, FieldIds.LAST_PRICE);
        }
    }

    /** Fills the panel from the record; priceCode is the field of the price shown as the last one. */
    public void updatePanel(Record record, int priceCode) {
        updateLastPrice(record, priceCode);
        for (TextView view : changeViews()) {
            setChangeText(view, record.getChangeText());
        }
        for (TextView view : changePercentViews()) {
            setChangePercentText(view, record.getChangeValue());
        }
    }

    /** Shows the price of that field, or the close price when the record has none. */
    public void updateLastPrice(Record record, int priceCode) {
        String price = record.getString(priceCode);
        if (price == null || price.isEmpty()) {
            price = record.closePrice();
        }
        for (TextView view : lastPriceViews()) {
            view.setText(price);
        }
    }

    public void setChangeText(TextView view, CharSequence text) {
        setColoredText(view, text);
    }

    public void setChangePercentText(TextView view, CharSequence text) {
        setColoredText(view, text);
    }

    private static void setColoredText(TextView view, CharSequence text) {
        view.setText(text);
        String value = text != null ? text.toString() : null;
        view.setTextColor(BaseUIUtil.getChangeColor(value, value, view.getContext()));
    }
}
