/*
 * Table adapter for scanner results: it behaves as the regular quotes adapter except that one
 * field id is taken out of the quote field list it reports.
 */
package cylerel.activity.quotes;

import fields.FieldIds;

import cylerel.activity.base.ActivityFeatures;

import java.util.List;

import quotes.QuotesPage;
import quotes.RowListener;

public class QuotesFromScannerAdapter extends BaseRegularQuotesFragment.RegularQuotesAdapter {

    public final QuotesFromScannerFragment fragment;

    public QuotesFromScannerAdapter(QuotesFromScannerFragment fragment, ActivityFeatures features, QuotesPage page, boolean useExtendedColData,
            RowListener listener, QuotesSubscription subscription, String layoutType) {
        // RegularQuotesAdapter is an inner class of BaseRegularQuotesFragment, so the fragment
        // supplies the enclosing instance.
        fragment.super(features, page, useExtendedColData, listener, subscription, layoutType);
        this.fragment = fragment;
    }

    @Override
    public List getQuoteList() {
        List fieldsList = super.getQuoteList();
        // Boxing selects List.remove(Object), which drops the first element equal to FieldIds.Y;
        // an int argument would instead remove whatever sits at that position. The list returned
        // by super must be modifiable.
        fieldsList.remove(Integer.valueOf(FieldIds.Y));
        return fieldsList;
    }
}
