/*
 * Base for quote page adapters whose row binding feeds the adapter's QuotesSubscription: binding a
 * row whose record has a symbol registers that symbol with the subscription.
 */
package cylerel.activity.quotes;

import control.Record;

import cylerel.activity.base.ActivityFeatures;

import model.BaseColumnModel;

import quotes.QuotesPage;
import quotes.QuotesRow;
import quotes.RowListener;

import util.StringUtils;
import utils.QuotesAdapter;

public abstract class QuotesPageAdapter extends QuotesAdapter {

    public QuotesPageAdapter(ActivityFeatures features, QuotesPage page, boolean useExtendedColData, RowListener listener, QuotesSubscription subscription, String layoutType) {
        super(features, page, useExtendedColData, listener, subscription, layoutType);
    }

    public QuotesPageAdapter(ActivityFeatures features, QuotesPage page, boolean useExtendedColData, RowListener listener, QuotesSubscription subscription,
            int viewType, int extendedViewType, int visibleColCount, String layoutType) {
        super(features, page, useExtendedColData, listener, subscription, viewType, extendedViewType, visibleColCount, layoutType);
    }

    /**
     * The row is bound first. If its record has a non-blank symbol, the symbol is added to the
     * subscription and a blank row is then bound through the base method as well. Rows with no
     * record or a blank symbol get only the first bind.
     */
    public void bindQuoteRow(QuotesRow row) {
        super.bindRow(row);
        Record rec = row.getRecord();
        if (rec != null) {
            String symbol = rec.getSymbol();
            if (StringUtils.hasText(symbol)) {
                ((QuotesSubscription) subscription()).addSymbol(symbol);
                super.bindRow(getBlankRow());
            }
        }
    }

    @Override
    public void bindRow(BaseColumnModel row) {
        // Every bind goes through bindQuoteRow; a row that is not a QuotesRow fails the cast with
        // ClassCastException.
        bindQuoteRow((QuotesRow) row);
    }
}
