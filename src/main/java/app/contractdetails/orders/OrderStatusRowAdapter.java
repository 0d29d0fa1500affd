/*
 * Renders the status cell of an order row in the contract details orders list. The cell's view
 * holder picks an icon, a tint and texts from the row model. The column creates its holder in mini
 * mode. On each update the holder first lets the base holder fill its views. It then shows either
 * a recurring-investment layout (title and next scheduled date, with the label fill hidden) or a
 * cancelled, filled or pending icon chosen from the row's order type value.
 */
package app.contractdetails.orders;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import app.orders.OrderRow;

import cylerel.app.R;
import cylerel.shared.activity.liveorders.StatusView;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

import orderlist.RecurringInvestmentRow;

import orderrows.OrderRowViewHolder;

import recurring.RecurringInvestmentTexts;

import strings.ResourceStrings;

import utils.DateFormats;

public class OrderStatusRowAdapter extends TableColumn {

  public OrderStatusRowAdapter() {
    // Passes fixed layout values to the base column, together with a one-element array that holds
    // only an empty string.
    super(100, 3, -1, new String[]{""});
  }

  public static class OrderStatusViewHolder extends OrderRowViewHolder {
    public final ImageView statusIcon;
    public final View labelFill;

    public final int accentColor;
    public final int primaryTextColor;

    public OrderStatusViewHolder(View itemView, boolean mini) {
      super(itemView, mini);
      statusIcon = itemView.findViewById(R.id.view_status);
      labelFill = itemView.findViewById(R.id.label_fill);
      // Theme colors are resolved once, when the holder is created, and reused on every update of
      // a recycled row.
      primaryTextColor = BaseUIUtil.getThemeColor(itemView, R.attr.primary_text);
      accentColor = BaseUIUtil.getThemeColor(itemView, R.attr.colorAccent);
    }

    @Override
    public void update(BaseColumnModel model) {
      super.update(model);
      // Placeholder models and models that are not order rows keep only what the base holder set.
      if (model instanceof OrderRow && !model.isPlaceholder()) {
        OrderRow row = (OrderRow) model;
        final boolean isRecurringInvestmentRow = row instanceof RecurringInvestmentRow;
        // The label fill is shown for ordinary order rows and hidden for recurring-investment
        // rows.
        BaseUIUtil.setVisible(labelFill, !isRecurringInvestmentRow);

        if (isRecurringInvestmentRow) {
          final RecurringInvestmentRow riRow = (RecurringInvestmentRow) row;

          statusIcon.setImageResource(R.drawable.ic_recurring_investments);
          statusIcon.setImageTintList(ColorStateList.valueOf(accentColor));

          titleView.setText(RecurringInvestmentTexts.getTitle(riRow.getPlan()));
          subtitleView.setText(ResourceStrings.getString(R.string.RI_SCHEDULED_DATE,
              DateFormats.DISPLAY_DATE.format(riRow.getPlan().getNextDate())));
          // Returns early so the order-type icon logic below cannot override the recurring icon
          // and texts.
          return;
        }

        final int iconRes;
        ColorStateList imageTint = null;

        // The order type value is compared with status color constants, and in the pending branch
        // it is used directly as the tint color.
        final int orderType = row.getOrderType();
        // Cancelled orders keep a null tint, which clears any tint left on the icon by an earlier
        // bind of this recycled view.
        if (orderType == StatusView.CANCELLED_COLOR) {
          iconRes = R.drawable.ic_orders_cancelled;
        } else if (orderType == StatusView.FILLED_COLOR) {
          iconRes = R.drawable.ic_checked;
          imageTint = ColorStateList.valueOf(primaryTextColor);
        } else {
          iconRes = R.drawable.ic_orders_pending;
          imageTint = ColorStateList.valueOf(orderType);
        }

        ImageViewCompat.setImageTintList(statusIcon, imageTint);
        statusIcon.setImageResource(iconRes);
      }
    }
  }


  @Override
  public RowHolder createViewHolder(View v) {
    return new OrderStatusViewHolder(v, true);
  }
}
