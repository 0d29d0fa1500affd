/*
 * Defines a single-cell table column whose row holder draws one order, such as a child order, from
 * an OrderRow. The holder's constructor looks up and caches every child view. It also gives the
 * two status-icon connectors their rounded shapes. Each bindRow call then fills those views, in
 * order: status icon and tint, indent gap, symbol, OCA grouping line, contract details, info text,
 * order time, filled text, and description. The date formatters and the GMT calendar are static,
 * so every holder of this class shares them, and each bind overwrites the calendar's time.
 */
package cylerel.activity.portfolio;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import control.OrderSide;

import fields.FieldIds;

import cylerel.activity.orders.OrderMessageUtils;
import cylerel.app.R;
import cylerel.shared.activity.liveorders.StatusView;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.RowHolderFactory;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import model.BaseColumnModel;

import orderlist.ChildGapUtils;

import app.orders.OrderRow;

import orders.OrderRecord2;
import orders.OrderStatuses;

import strings.ResourceStrings;

import util.StringUtils;

import utils.DeviceUtils;
import utils.LogUtils;

public class ChildOrderTable extends TableColumn implements RowHolderFactory {
    public ChildOrderTable() {
        super(100, 3, -1, new String[]{""});
    }

    /**
     * Declares only the last-price field id as this column's field class.
     */
    @Override
    public Integer[] getColumnClasses() {
        return new Integer[]{FieldIds.LAST};
    }

    /**
     * Each inflated row view gets its own holder, so the view lookups in its constructor happen
     * once per view rather than once per bind.
     */
    @Override
    public RowHolder createHolder(View view) {
        return new ChildOrderRowHolder(view);
    }

    public static class ChildOrderRowHolder extends RowHolder {
        /**
         * Parses the order time string as two digits each of year, month, day, hour, minute and
         * second, read in GMT. That layout is why bindRow accepts only 12-character values.
         */
        public static final SimpleDateFormat orderTimeFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
            {
                setTimeZone(TimeZone.getTimeZone("GMT"));
            }
        };
        /**
         * Built once at class load with the default locale, so the short date text keeps that
         * locale's month names.
         */
        public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        /**
         * Uses the default time zone, so a time parsed as GMT is shown as local wall-clock time.
         */
        public static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        /**
         * Captured in GMT once when the class loads and never updated.
         */
        public static final Integer todayDayOfYear = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_YEAR);
        /**
         * One calendar for all holders; bindRow sets its time before each read, so its earlier
         * contents never affect a result.
         */
        public static final Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        public final ImageView statusText;
        public final View childGapView;
        public final TextView symbolText;
        public final TextView contractDetailsText;
        public final TextView addInfoText;
        public final TextView timeText;
        public final TextView descriptionText;
        public final TextView filledLastPriceText;
        public final int primaryTextColor;
        public final TextView extPosHolder;
        public final View groupingLine;
        public final View topConnector;
        public final View bottomConnector;
        public final View level1Connector;
        public final View level2Connector;

        /**
         * Throws ClassCastException if the status view is not an ImageView, and fails at the
         * connector lines if those views are missing from the layout.
         */
        public ChildOrderRowHolder(View view) {
            super(view);
            this.statusText = (ImageView) view.findViewById(R.id.view_status);
            this.childGapView = view.findViewById(R.id.child_order_gap);
            this.symbolText = BaseUIUtil.findTextView(view, R.id.text_symbol);
            this.contractDetailsText = BaseUIUtil.findTextView(view, R.id.text_contract_details);
            this.addInfoText = BaseUIUtil.findTextView(view, R.id.text_add_info);
            this.timeText = BaseUIUtil.findTextView(view, R.id.text_time);
            this.descriptionText = BaseUIUtil.findTextView(view, R.id.text_description);
            this.filledLastPriceText = BaseUIUtil.findTextView(view, R.id.text_filled_last_price);
            // Resolved from the view's theme once; bindRow uses it to tint the filled-status icon.
            this.primaryTextColor = BaseUIUtil.getViewAttrColor(view, R.attr.primary_text);
            this.extPosHolder = BaseUIUtil.findTextView(view, R.id.ext_pos_holder);
            this.groupingLine = view.findViewById(R.id.grouping_line);
            this.topConnector = view.findViewById(R.id.status_icon_connector_top);
            this.bottomConnector = view.findViewById(R.id.status_icon_connector_bottom);
            this.level1Connector = view.findViewById(R.id.connector_level_1);
            this.level2Connector = view.findViewById(R.id.connector_level_2);
            // Corner family 0 is Material's rounded family. The top connector is rounded on its
            // bottom corners and the bottom connector on its top corners, both with the same
            // dimension radius.
            this.topConnector.setBackground(new MaterialShapeDrawable(ShapeAppearanceModel.builder().setBottomLeftCorner(0, ResourceStrings.getDimenFloat(R.dimen.oca_grouping_line_radius)).setBottomRightCorner(0, ResourceStrings.getDimenFloat(R.dimen.oca_grouping_line_radius)).build()));
            this.bottomConnector.setBackground(new MaterialShapeDrawable(ShapeAppearanceModel.builder().setTopLeftCorner(0, ResourceStrings.getDimenFloat(R.dimen.oca_grouping_line_radius)).setTopRightCorner(0, ResourceStrings.getDimenFloat(R.dimen.oca_grouping_line_radius)).build()));
        }

        /**
         * The model must be an OrderRow, or the cast throws. With no order, the method returns
         * before touching any view, so the views keep whatever the previous bind set.
         */
        @Override
        public void bindRow(BaseColumnModel baseColumnModel) {
            OrderRow orderRow = (OrderRow) baseColumnModel;
            OrderRecord2 order = orderRow.getOrder();
            if (order == null) {
                return;
            }
            int statusColor = orderRow.getStatusColor();
            int cancelledColor = StatusView.CANCELLED_COLOR;
            Date date = null;
            int iconRes;
            ColorStateList tintList;
            // Status is chosen by exact color match. The cancelled color gets the cancelled icon
            // with its tint removed. The filled color gets the filled icon tinted with the primary
            // text color. Any other color gets the pending icon tinted with that same status
            // color.
            if (statusColor == cancelledColor) {
                iconRes = R.drawable.ic_order_status_cancelled;
                tintList = null;
            } else if (statusColor == StatusView.FILLED_COLOR) {
                tintList = ColorStateList.valueOf(this.primaryTextColor);
                iconRes = R.drawable.ic_order_status_filled;
            } else {
                tintList = ColorStateList.valueOf(statusColor);
                iconRes = R.drawable.ic_order_status_pending;
            }
            ImageViewCompat.setImageTintList(this.statusText, tintList);
            this.statusText.setImageResource(iconRes);
            int childLevel = orderRow.getChildLevel();
            // Level 0 hides the gap. Deeper levels get a width computed from the level
            // and the base gap dimension.
            if (childLevel == 0) {
                this.childGapView.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams layoutParams = this.childGapView.getLayoutParams();
                // The existing layout params are changed in place, then set again so the view
                // requests a new layout. VISIBLE is set as well, because a recycled view may have
                // been hidden by an earlier level-0 row.
                layoutParams.width = ChildGapUtils.computeGapWidth(childLevel, ResourceStrings.getDimenPixels(R.dimen.portfolio_orders_child_order_gap));
                this.childGapView.setLayoutParams(layoutParams);
                this.childGapView.setVisibility(View.VISIBLE);
            }
            this.symbolText.setText(OrderMessageUtils.getOrderText(orderRow));
            // Runs before any of the reads below: OCA group, ext-pos text, time, fill and price
            // values.
            order.updateState();
            // All four connectors are reset to gone on every bind; nothing later in this method
            // shows them again.
            BaseUIUtil.setVisibleOrGone(this.level1Connector, false);
            BaseUIUtil.setVisibleOrGone(this.level2Connector, false);
            BaseUIUtil.setVisibleOrGone(this.topConnector, false);
            BaseUIUtil.setVisibleOrGone(this.bottomConnector, false);
            boolean hasOcaGroup = order.getOcaGroup() != null;
            // The line is shown only when the order has an OCA group. Its background is a shape
            // drawable built from a default builder with no corner settings.
            BaseUIUtil.setVisibleOrGone(this.groupingLine, hasOcaGroup);
            if (hasOcaGroup) {
                ShapeAppearanceModel.Builder builder = ShapeAppearanceModel.builder();
                this.groupingLine.setBackground(new MaterialShapeDrawable(builder.build()));
            }
            String contractDetails = OrderUtils.getContractDetails(orderRow);
            if (StringUtils.isNotEmpty(contractDetails)) {
                this.contractDetailsText.setText(contractDetails);
                this.contractDetailsText.setVisibility(View.VISIBLE);
            } else {
                this.contractDetailsText.setVisibility(View.GONE);
            }
            CharSequence orderInfo = BaseUIUtil.getOrderInfoText(getContext(), order);
            this.addInfoText.setText(orderInfo);
            // Takes the ext-pos text from the order itself, not from the row.
            BaseUIUtil.setTextOrHide(this.extPosHolder, order.getExtPosText());
            String orderTime = order.getOrderTime();
            String dateValue = "";
            String timeValue = "";
            // Only 12-character times are parsed. Other lengths and parse failures are logged, and
            // the time view is cleared.
            if (StringUtils.isNotEmpty(orderTime)) {
                int length = orderTime.length();
                if (length == 12) {
                    try {
                        // The parsed instant yields both strings at once, so the today-or-older
                        // choice below needs no second parse.
                        date = orderTimeFormat.parse(orderTime);
                        dateValue = shortDateFormat.format(date);
                        timeValue = timeFormat.format(date);
                    } catch (ParseException e) {
                        LogUtils.logError("unable to parse order time '" + orderTime + "'");
                    }
                } else {
                    LogUtils.logError("unsupported order time len=" + length);
                }
            }
            if (date != null) {
                Calendar calendar = gmtCalendar;
                calendar.setTime(date);
                // Orders placed today show the time, older ones the date
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Both day of year and year must match. An order from the same calendar day one
                // year earlier therefore shows its date. The match is checked in GMT, while the
                // time shown uses the default zone.
                this.timeText.setText(calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? timeValue : dateValue);
            } else {
                // Clears the text when the time is missing, the wrong length or unparseable, so a
                // recycled view never shows a stale time.
                this.timeText.setText("");
            }
            // The default text holds only the filled/quantity amount. It is replaced only for buy
            // or sell sides, and only when the matching price string is non-empty. Average-price
            // statuses use the average price; all other statuses use the last fill price.
            String filledSize = OrderUtils.formatFilled(order.getFilled(), order.getQuantity());
            String filledText = ResourceStrings.getFormatted(R.string.FILLED_WITH_VALUE, new Object[]{filledSize});
            // Stays NONE when the row has no side character, which skips both price variants
            // below.
            OrderSide side = OrderSide.NONE;
            Character sideChar = orderRow.getSideChar();
            if (sideChar != null) {
                side = OrderSide.fromChar(sideChar);
            }
            if (side.isBuy() || side.isSell()) {
                if (OrderStatuses.isAvgPriceStatus(orderRow.getStatus())) {
                    String avgPrice = order.getAvgPrice();
                    if (StringUtils.isNotEmpty(avgPrice)) {
                        filledText = ResourceStrings.getFormatted(R.string.FILLED_AVG_PRICE, filledSize, avgPrice);
                    }
                } else {
                    String lastFillPrice = order.getLastFillPrice();
                    if (StringUtils.isNotEmpty(lastFillPrice)) {
                        filledText = ResourceStrings.getFormatted(R.string.FILLED_LAST_PRICE, filledSize, StringUtils.notNull(lastFillPrice));
                    }
                }
            }
            this.filledLastPriceText.setText(filledText);
            TextView descriptionView = this.descriptionText;
            // The side is passed along so description formatting can depend on buy or sell; it is
            // NONE when no side character was present.
            descriptionView.setText(DeviceUtils.formatDescription(descriptionView.getContext(), StringUtils.notNull(orderRow.getDescription()), side));
        }
    }
}
