/*
 * Adds a price-type label to the price panel, plus a second label for bonds when the layout has
 * one. onRecord works out the quote level from the record, stores whether the label should show in
 * priceTypeVisibility, and writes the same text to both views. updateBondMode later applies that
 * stored visibility to whichever view fits the mode and hides the other.
 */
package cylerel.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import control.Record;

import cylerel.activity.contractdetails.PricePanelViewModel;
import cylerel.shared.util.BaseUIUtil;

import contractdetails.ContractDetailsHolder;

public class PriceTypePanelViewModel extends PricePanelViewModel {

    public final TextView priceTypeView;
    public final TextView priceTypeForBondView;
    /**
     * Stays GONE until onRecord finds a visible price type; updateBondMode reads it rather than
     * recomputing.
     */
    public int priceTypeVisibility = View.GONE;

    public PriceTypePanelViewModel(Activity activity, View view, ContractDetailsHolder contractDetailsHolder, boolean forChineseUS) {
        super(activity, view, contractDetailsHolder, forChineseUS);
        priceTypeView = view.findViewById(cylerel.app.R.id.priceTypeS);
        BaseUIUtil.initTextView(priceTypeView, null, "PRICE_TYPE_S");
        priceTypeForBondView = view.findViewById(cylerel.app.R.id.priceTypeForBondS);
        // The bond view is optional, and every later use checks it for null.
        if (priceTypeForBondView != null) {
            BaseUIUtil.initTextView(priceTypeForBondView, null, "PRICE_TYPE_S");
        }
    }

    @Override
    public void onRecord(Record record) {
        super.onRecord(record);
        if (!hidePriceType) {
            int priceType = BaseUIUtil.getQuoteLevel(record, record.getTypeCode(), false);
            priceTypeVisibility = BaseUIUtil.isPriceTypeVisible(priceType) ? View.VISIBLE : View.GONE;
            String pt = BaseUIUtil.getPriceTypeLabel(priceType, false);
            priceTypeView.setText(pt);
            if (priceTypeForBondView != null) {
                priceTypeForBondView.setText(pt);
            }
        }
        else {
            priceTypeVisibility = View.GONE;
        }
    }

    @Override
    public void setInteractive(boolean enabled) {
        super.setInteractive(enabled);
        // The click listener is set only while interactive and removed otherwise; the bond view
        // never gets one.
        priceTypeView.setOnClickListener(enabled ? priceTypeClickListener : null);
    }

    public void clearPriceType() {
        // The quote level is reset only when the price type is hidden; the texts are cleared
        // either way, and priceTypeVisibility is left unchanged.
        if (hidePriceType) {
            setQuoteLevel(0);
        }
        priceTypeView.setText("");
        if (priceTypeForBondView != null) {
            priceTypeForBondView.setText("");
        }
    }

    @Override
    public void updateBondMode(boolean isBond) {
        // Bond mode falls back to the regular view when the layout has no bond view.
        if (isBond && priceTypeForBondView != null) {
            priceTypeForBondView.setVisibility(priceTypeVisibility);
            priceTypeView.setVisibility(View.GONE);
        }
        else {
            priceTypeView.setVisibility(priceTypeVisibility);
            if (priceTypeForBondView != null) {
                priceTypeForBondView.setVisibility(View.GONE);
            }
        }
    }
}
