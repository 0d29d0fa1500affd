/*
 * Shows a snapshot of market data for one contract and formats its last price and size. The
 * constructor reads the trading currency from the bundle and wires the snapshot button to request
 * a fresh snapshot. In left-to-right layouts, each quantity line reads as currency symbol plus
 * price, then "x" and the size. In right-to-left layouts it reads size x price, passed through
 * HTML. A bid/ask separator is shown or hidden with the loading state.
 */
package impact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import marketdata.MarketDataSnapshotDialog;

import control.Record;

import cylerel.app.R;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.util.BaseUIUtil;

import strings.ResourceStrings;

import util.StringUtils;

public class ImpactMarketDataDialog extends MarketDataSnapshotDialog {
   public final View bidAskSeparator;
   public final String tradingCurrency;

   public ImpactMarketDataDialog(Activity activity, Bundle bundle) {
      super(activity, bundle);
      // The currency is read once here and used by all three formatters below, so the currency
      // symbol never changes after construction.
      this.tradingCurrency = bundle.getString("cylerel.order.rule.trading.currency");
      this.getSnapshotButton().setOnClickListener(new View.OnClickListener(){

         public void onClick(View view) {
            ImpactMarketDataDialog.this.onRowClicked(view);
         }
      });
      // The lookup runs after super() returns and reads the root view the superclass provides; the
      // view comes from the layout that createContentView inflates.
      this.bidAskSeparator = this.getRootView().findViewById(R.id.bid_ask_separator);
   }

   /**
    * The clicked view is ignored; any click on the snapshot button just requests a new snapshot.
    */
   private void onRowClicked(View view) {
      this.requestSnapshot();
   }

   public static Dialog create(Activity activity, Bundle bundle) {
      return new ImpactMarketDataDialog(activity, bundle);
   }

   @Override
   public CharSequence formatQuantityLabel(boolean hasData, String price, String size) {
      // Without data the label is empty. For example, with symbol "$", price "12.5" and size
      // "100", LTR gives "$12.5 x 100" and RTL gives "100 x 12.5".
      if (hasData) {
         if (!BaseUIUtil.isRtl()) {
            StringBuilder builder = new StringBuilder();
            builder.append(StringUtils.nullToEmpty(OrderUtils.getCurrencySymbol(this.tradingCurrency)));
            builder.append(StringUtils.nullToEmpty(price));
            return String.format("%s x %s", builder.toString(), StringUtils.nullToEmpty(size));
         }
         return BaseUIUtil.fromHtml(String.format("%s x %s", StringUtils.nullToEmpty(size), StringUtils.nullToEmpty(price)));
      }

      return "";
   }

   @Override
   public CharSequence formatQuantityLabelReversed(boolean hasData, String size, String price) {
      // Same output as formatQuantityLabel. The price still comes first in LTR, even though the
      // parameters arrive in size, price order.
      if (hasData) {
         if (!BaseUIUtil.isRtl()) {
            StringBuilder builder = new StringBuilder();
            builder.append(StringUtils.nullToEmpty(OrderUtils.getCurrencySymbol(this.tradingCurrency)));
            builder.append(StringUtils.nullToEmpty(price));
            return String.format("%s x %s", builder.toString(), StringUtils.nullToEmpty(size));
         }
         return BaseUIUtil.fromHtml(String.format("%s x %s", StringUtils.nullToEmpty(size), StringUtils.nullToEmpty(price)));
      }

      return "";
   }

   @Override
   public View createContentView() {
      return this.getLayoutInflater().inflate(R.layout.impact_vendor_rule_market_data, null);
   }

   @Override
   public void setLoading(boolean loaded, boolean animate) {
      super.setLoading(loaded, animate);
      // The separator's visibility follows the loaded flag, so it appears only when loaded is
      // true.
      BaseUIUtil.setVisible(this.bidAskSeparator, loaded);
   }

   @Override
   public void setTitle(TextView view) {
      view.setText(ResourceStrings.getString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE, BaseUIUtil.fromHtml(this.getContractData().getTitleText())));
   }

   @Override
   public void updateQuantity(Record r) {
      String price = r.getLastPrice();
      String size = r.getLastSize();
      CharSequence text;

      // The line is blank only when both values are empty. If just one is present, the other
      // becomes "" and the text is still written, e.g. "$12.5 x ".
      if (!StringUtils.isNotEmpty(price) && !StringUtils.isNotEmpty(size)) {
         text = "";
      } else {
         if (BaseUIUtil.isRtl()) {
            text = BaseUIUtil.fromHtml(String.format(
                    "%s x %s",
                    StringUtils.nullToEmpty(size),
                    StringUtils.nullToEmpty(price)
            ));
         } else {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.nullToEmpty(OrderUtils.getCurrencySymbol(this.tradingCurrency)));
            sb.append(StringUtils.nullToEmpty(price));
            text = String.format(
                    "%s x %s",
                    sb.toString(),
                    StringUtils.nullToEmpty(size)
            );
         }
      }

      TextView quantityView = this.getQuantityView();
      quantityView.setText(text);
   }
}
