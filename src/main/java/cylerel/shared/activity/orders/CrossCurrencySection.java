/*
 * Binds a cross-currency row of an order form. The constructor looks up the amount, rate,
 * currency-pair and info views inside the given root view and blanks their texts. The bind methods
 * then fill those views from a buying-power summary, an info message, a rate string and an
 * account. bindRate makes the rate row and its icon tappable; the listener parses the shown rate
 * and passes its absolute value to the order data holder. The help button opens a tooltip whose
 * link launches the currency conversion disclosure, and bindAmounts shows that button only when
 * the summary item is flagged.
 */
package cylerel.shared.activity.orders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import account.Account;
import account.AccountInfo;

import control.ControlFlags;
import control.Record;

import cylerel.shared.ui.ComplianceButtons;
import cylerel.shared.ui.component.LinkTextHelper;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TrackingUtil;

import kotlin.Pair;

import res.DrawableIds;
import res.StringIds;
import resources.ViewIds;

import strings.ResourceStrings;

import util.StringUtils;

import utils.LogUtils;

public class CrossCurrencySection {
    /**
     * Upper-cased convert label, computed once when the class loads. It is the placeholder text
     * for the rate and the currency pair, and bindRate also treats it as a marker for "no rate".
     */
    public final static String CONVERT_LABEL;
    public final TextView valueText;
    public final TextView infoText;
    public final TextView rateText;
    public final TextView currencyPairText;
    public final TextView totalText;
    public final Drawable iconDrawable;
    public final View infoRow;
    public final View rateRow;
    public final View disclosureRow;
    public final ImageView infoIcon;
    public final View helpButton;
    static {
        CONVERT_LABEL = ResourceStrings.getString(StringIds.convert_label).toUpperCase();
    }

    public CrossCurrencySection(View v) {
        currencyPairText = (TextView) v.findViewById(ViewIds.currency_pair);
        totalText = (TextView) v.findViewById(ViewIds.amount_label);
        valueText = (TextView) v.findViewById(ViewIds.amount_value);
        rateText = (TextView) v.findViewById(ViewIds.rate_value);
        disclosureRow = v.findViewById(ViewIds.rate_icon);
        // The arrow drawable is loaded once per section and reused by every bindRate call;
        // auto-mirroring flips it in right-to-left layouts.
        iconDrawable = AppCompatResources.getDrawable(v.getContext(), DrawableIds.rate_arrow);
        iconDrawable.setAutoMirrored(true);
        rateRow = v.findViewById(ViewIds.rate_row);
        infoRow = v.findViewById(ViewIds.info_row);
        infoIcon = (ImageView) v.findViewById(ViewIds.info_icon);
        infoText = (TextView) v.findViewById(ViewIds.info_text);
        helpButton = v.findViewById(ViewIds.help_button);
        helpButton.setOnClickListener((view) -> onHelpClick(view));
        // Blank texts and a hidden info row keep stale content off screen until the bind methods
        // run.
        currencyPairText.setText("");
        valueText.setText("");
        rateText.setText("");
        infoText.setText("");
        infoRow.setVisibility(View.GONE);
    }

    /**
     * The listener normalizes the string, parses it and takes the absolute value, and it forwards
     * only a positive result. For example, "-1.25" applies 1.25, while "0" applies nothing.
     */
    public final View.OnClickListener createRateClickListener(final String value, final OrderEntryDataHolder od) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double nValue = Math.abs(BaseUIUtil.parseNumber(util.StringUtils.normalizeNumber(value)).doubleValue());
                if (nValue > 0 )
                    od.applyAmount(nValue);
            }
        };
    }

    public static void showDisclosure() {
        TrackingUtil.openDisclosure("disclosure_auto_curr_conv", StringIds.currency_conversion_disclosure);
    }

    public final void onHelpClick(View helpBtnView) {
        PopupWindow popup = BaseUIUtil.showTooltip(
                helpButton,
                BaseUIUtil.fromHtml(ResourceStrings.getString(StringIds.cross_currency_help)));

        // The link helper needs the tooltip content to be a TextView; with any other view the link
        // is not wired and an error is logged instead.
        if (popup.getContentView() instanceof TextView) {
            TextView messageText = (TextView) popup.getContentView();
            new LinkTextHelper(messageText).setLinkAction(() -> CrossCurrencySection.showDisclosure(), true);
        } else {
            LogUtils.logError("AccountDataSection->Cross-Currency disclosure: TextView is expected to open Link.");
        }
    }

    /**
     * The pair holds the label first and the value text second. A null flag counts as false, which
     * hides the help button.
     */
    public void bindAmounts(BuyingPowerSummary item, Record record) {
        Pair result = item.buildLabelAndValue(record);
        valueText.setText((CharSequence) result.getSecond());
        totalText.setText((CharSequence) result.getFirst());
        boolean hasDisclosure = LogUtils.boolOrDefault(item.getFlagged(), false);
        BaseUIUtil.setVisible(helpButton, hasDisclosure);
    }

    public void bindInfo(String message, AccountInfo account) {
        if (StringUtils.isNotBlank(message)) {
            // Visibility is also gated by the ORDER_INFO control flag (default true), so a
            // non-blank message can still stay hidden.
            BaseUIUtil.setVisible(infoRow, ControlFlags.ORDER_INFO.get(true));
            infoText.setText(message);
            ComplianceButtons.bindCode(account, infoRow, infoIcon, "OrderEntry", StringIds.order_entry_compliance);
        } else {
            infoRow.setVisibility(View.GONE);
        }
    }

    public void bindRate(String rateVal, OrderEntryDataHolder od) {
        // Listeners are cleared first so that a previous rate's listener never survives a new
        // value that is not tappable. Setting a listener in the else branch makes the rows
        // clickable again.
        rateRow.setOnClickListener(null);
        disclosureRow.setOnClickListener(null);
        rateRow.setClickable(false);
        disclosureRow.setClickable(false);

        // An empty rate, "0" or the convert label in any letter case counts as no usable rate: the
        // row gets no arrow icon and no listener.
        if (!StringUtils.isNotEmpty(rateVal) || "0".equals(rateVal) || CONVERT_LABEL.equalsIgnoreCase(rateVal)) {
            rateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        } else {
            View.OnClickListener clickListener = createRateClickListener(rateVal, od);
            rateRow.setOnClickListener(clickListener);
            disclosureRow.setOnClickListener(clickListener);
            rateText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, iconDrawable, null);
        }
        // Only an empty rate is replaced by the convert label; "0" and the label itself are shown
        // as given.
        rateText.setText(StringUtils.isEmpty(rateVal) ? CONVERT_LABEL : rateVal);
    }

    public void bindCurrency(Account account) {
        // A null account or Account.EMPTY shows the convert label instead of a currency.
        currencyPairText.setText(account != null && !account.equals(Account.EMPTY)
                ? account.getCurrency()
                : CONVERT_LABEL);
    }
}
