/*
 * Fills a badge section with the comparable bonds from a MuniCompliance result, one inflated row
 * per comparable. Each row shows symbol, description and the last trade, plus the quote for the
 * side opposite the order, coloured red or blue. Tapping a row opens the contract details screen
 * for that comparable. initViews must run before populateBonds, because that is where the row
 * container is looked up.
 */
package cylerel.activity.orders;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.broker.AppServices;

import cylerel.app.R;
import cylerel.shared.ui.BadgeSection;
import cylerel.shared.util.BaseUIUtil;

import conid.ConidKey;

import orders.MuniCompliance;

import contractdetails.ContractDetailsData;

import strings.ResourceStrings;

import util.StringUtils;

import app.contract.ConidExchange;

import fields.AccountFields;

import java.util.List;

public class ComparableBondsHolder extends BadgeSection {
    public final LayoutInflater inflater;
    public final Context context;
    /**
     * Both colours are resolved once from theme attributes and are reused for every row.
     */
    public final int redColor;
    public final int blueColor;

    /**
     * Stays null until initViews runs.
     */
    public LinearLayout bondsContainer;

    public ComparableBondsHolder(Context pContext, View pParentView, int pTitleTextViewId,
                                 int pBadgeTextViewId, String label, boolean hideOnDisappear) {
        super(pParentView, pTitleTextViewId, pBadgeTextViewId, label, hideOnDisappear);

        context = pContext;
        inflater = LayoutInflater.from(pContext);
        redColor = BaseUIUtil.getColorFromAttr(pContext, R.attr.common_red_100);
        blueColor = BaseUIUtil.getColorFromAttr(pContext, R.attr.buy_blue_100);
    }

    @Override
    public void initViews() {
        super.initViews();
        // The badge is hidden as soon as the views are set up.
        hideBadge();
        bondsContainer = getView().findViewById(R.id.comparable_bonds_holder);
    }

    public final void bindBondItem(MuniCompliance.MuniComparable comparable, View v, char bs) {
        // Only 'B' sets isBid. That case shows the ASK label in red, or NO_ASKS; any other char
        // shows the BID label in blue, or NO_BIDS.
        boolean isBid = 'B' == bs;
        TextView title = v.findViewById(R.id.title);
        TextView description = v.findViewById(R.id.description);
        TextView last = v.findViewById(R.id.last);
        TextView price = v.findViewById(R.id.bid_ask);
        // Symbol and suffix are joined with no separator between them.
        title.setText(StringUtils.notNull(comparable.getField(AccountFields.SYMBOL))
                + StringUtils.notNull(comparable.getField(AccountFields.SYMBOL_SUFFIX)));
        description.setText(comparable.getField(AccountFields.DESCRIPTION));
        StringBuilder lastText = new StringBuilder();
        // Builds "LAST: <last> (<yield>) <date>", for example "LAST: 101.5 (3.2%) 2024-01-02"; the
        // yield part is added only when the last yield is not empty.
        lastText.append(ResourceStrings.getString(R.string.LAST)).append(": ");
        lastText.append(StringUtils.notNull(comparable.getLast())).append(" ");
        if (StringUtils.isNotEmpty(comparable.getLastYield())) {
            lastText.append("(").append(StringUtils.notNull(comparable.getLastYield())).append(") ");
        }
        lastText.append(StringUtils.notNull(comparable.getLastTradeDate()));
        last.setText(lastText.toString());

        // The price line needs both price and size; if either is null, only the no-quotes text is
        // shown.
        if (comparable.getPrice() != null && comparable.getSize() != null) {
            StringBuilder priceText = new StringBuilder();
            priceText.append(ResourceStrings.getString(
                    isBid ? R.string.ASK : R.string.BID)).append(": ");
            // The colour span starts after the "ASK: " or "BID: " label and runs to the end of the
            // text. Only the price@size and the optional yield are coloured.
            int startColorIndex = priceText.length();
            priceText.append(StringUtils.notNull(comparable.getPrice())).append("@")
                    .append(StringUtils.notNull(comparable.getSize()));
            if (StringUtils.isNotEmpty(comparable.getYield())) {
                priceText.append(" (").append(StringUtils.notNull(comparable.getYield())).append(")");
            }
            String text = priceText.toString();
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new ForegroundColorSpan( isBid ? redColor : blueColor),
                    startColorIndex, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            price.setText(spannableString);
        } else {
            price.setText(ResourceStrings.getString(isBid ? R.string.NO_ASKS : R.string.NO_BIDS));
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is built from the comparable's conidEx, sec type and symbol; the other
                // symbol arguments are passed as null.
                ContractDetailsData data = new ContractDetailsData(
                        new ConidKey.Builder(new ConidExchange(comparable.getConidEx()))
                                .secType(comparable.getField(AccountFields.SEC_TYPE))
                                .symbol(comparable.getField(AccountFields.SYMBOL), null, null,
                                        null).build());
                Intent intent = new Intent(context, AppServices.getRouter().getContractDetailsActivity());
                intent.putExtra("cylerel.contractdetails.data", data);
                context.startActivity(intent);
            }
        });
    }

    public void populateBonds(MuniCompliance muniCompliance, char bs) {
        // A null result leaves the existing rows and the section's visibility as they are.
        if (muniCompliance != null) {
            // Old rows are cleared first, so repeated calls replace the rows instead of adding to
            // them.
            bondsContainer.removeAllViews();
            List<MuniCompliance.MuniComparable> list = muniCompliance.getComparables();
            // An empty comparables list hides the whole section.
            getView().setVisibility(list.size() > 0 ? View.VISIBLE : View.GONE);
            for(MuniCompliance.MuniComparable comparable : list) {
                // The row is inflated without attaching it to the container and is added
                // explicitly after it has been bound.
                View comparableItem = inflater.inflate(R.layout.comparable_bond_item, bondsContainer, false);
                bindBondItem(comparable, comparableItem, bs);
                bondsContainer.addView(comparableItem);
            }
        }
    }

}
