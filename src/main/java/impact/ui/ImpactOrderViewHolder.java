/*
 * Fills one row of an order list with either a recurring investment plan or a regular order. For
 * plans it shows the next run date, the plan status and the frequency. For orders it turns a
 * 12-character GMT timestamp into a month-day and a time, builds the description from the side,
 * quantity and details when the order has none, and shows a second row for two-legged orders. In
 * section mode the row's position in sectionModel picks a top, bottom or full background. The
 * status bubble, color and icon are set the same way on both rows. The date formatters are static
 * and shared by every holder.
 */
package impact.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.contract.SecType;
import app.contractdetails.orders.ContractDetailsOrdersSection;
import app.orders.OrderRow;
import control.ControlFlags;
import control.OrderSide;
import control.Record;

import orderlist.AbstractOrderPanel;
import orderlist.RecurringInvestmentRow;

import cylerel.activity.orders.OrderMessageUtils;
import cylerel.app.R;
import cylerel.impact.contractdetails3.HsbcOrderStatus;
import cylerel.shared.activity.orders.OrderUtils;
import cylerel.shared.recurringinvestment.RecurringInvestmentPlan;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.TwsUiUtils;
import cylerel.shared.util.ViewUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import model.BaseColumnModel;

import orders.OrderTypeToken;
import orders.OrderRecord2;

import recurring.RecurringInvestmentFormatter;

import strings.ResourceStrings;

import util.StringUtils;

import cylerel.activity.base.FragmentLifecycleLogic;
import utils.LogUtils;

public class ImpactOrderViewHolder extends RowHolder {
   public final TextView description1;
   public final TextView description2;
   public final TextView descriptionLegs;
   public final TextView dateView;
   /**
    * The ids of the row's content views, handed to ViewUtils.setupViews for every holder built.
    */
   public static final List contentViewIds;
   public static final SimpleDateFormat orderTimestampFormat;
   /**
    * Uses the device's default locale, so the month name follows the user's language, e.g. "Mar
    * 05" in English.
    */
   public static SimpleDateFormat monthDayFormat;
   public static final DateFormat timeFormat;
   public final TextView extPosHolder;
   public final View separatorView;
   public final View rootView;
   /**
    * When true, the constructor hides the separator and bindItem chooses backgrounds by position.
    * sectionModel must then be non-null, because bindItem reads its row count.
    */
   public final boolean sectionMode;
   public final AbstractOrderPanel sectionModel;
   public final TextView statusView;
   public final ImageView statusIcon;
   public final View secondRowView;
   public final TextView secondRowDescription1;
   public final TextView secondRowDescription2;
   public final TextView secondRowStatus;
   public final ImageView secondRowStatusIcon;
   public final TextView timeView;

   public ImpactOrderViewHolder(View view) {
      this(view, false, null);
   }

   /**
    * The layout must contain the second_row view, because its children are looked up through it
    * directly. In section mode it must also contain the separator, which is hidden here without a
    * null check.
    */
   public ImpactOrderViewHolder(View rootView, boolean sectionMode, AbstractOrderPanel sectionModel) {
      super(rootView);
      this.rootView = rootView;
      this.description1 = BaseUIUtil.findTextView(rootView, R.id.description_1);
      this.description2 = BaseUIUtil.findTextView(rootView, R.id.description_2);
      this.descriptionLegs = BaseUIUtil.findTextView(rootView, R.id.description_legs);
      this.dateView = BaseUIUtil.findTextView(rootView, R.id.date);
      this.timeView = BaseUIUtil.findTextView(rootView, R.id.time);
      this.statusView = BaseUIUtil.findTextView(rootView, R.id.status);
      this.extPosHolder = BaseUIUtil.findTextView(rootView, R.id.ext_pos_holder);
      this.separatorView = rootView.findViewById(R.id.impact_orders_separator);
      this.statusIcon = (ImageView) rootView.findViewById(R.id.status_icon);
      if (sectionMode) {
         this.separatorView.setVisibility(View.GONE);
      }

      this.sectionMode = sectionMode;
      this.sectionModel = sectionModel;
      ViewUtils.setupViews(rootView, contentViewIds);
      this.secondRowView = rootView.findViewById(R.id.second_row);
      this.secondRowDescription1 = BaseUIUtil.findTextView(this.secondRowView, R.id.second_row_description_1);
      this.secondRowDescription2 = BaseUIUtil.findTextView(this.secondRowView, R.id.second_row_description_2);
      this.secondRowStatus = BaseUIUtil.findTextView(this.secondRowView, R.id.second_row_status);
      this.secondRowStatusIcon = (ImageView) this.secondRowView.findViewById(R.id.second_row_status_icon);
   }

   /**
    * Matching is exact and case-sensitive. "Filled" maps to the positive bubble and "Cancelled" to
    * the negative one; every other status, including null or empty, gets the neutral bubble.
    */
   private static int statusBubbleBackground(String status) {
      if (StringUtils.isNotEmpty(status)) {
         switch (status) {
            case "Filled":
               return R.drawable.impact_bubble_positive;
            case "Cancelled":
               return R.drawable.impact_bubble_negative;
            default:
               return R.drawable.impact_bubble_neutral;
         }
      } else {
         return R.drawable.impact_bubble_neutral;
      }
   }

   /**
    * "Submitted", "PreSubmitted", unknown and empty statuses all share the neutral color; only
    * exact "Cancelled" and "Filled" get a different one.
    */
   public static int statusTextColor(Context context, String status) {
      if (StringUtils.isNotEmpty(status)) {
         switch (status) {
            case "Submitted":
            case "PreSubmitted":
               return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
            case "Cancelled":
               return BaseUIUtil.getThemeColor(context, R.attr.impact_negative);
            case "Filled":
               return BaseUIUtil.getThemeColor(context, R.attr.impact_positive);
            default:
               return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
         }
      }

      return BaseUIUtil.getThemeColor(context, R.attr.impact_neutral);
   }

   @Override
   public void bind(final BaseColumnModel column) {
      // Binding with position 0 means that, in section mode, this row gets the top or full section
      // background, and the separator stays hidden.
      this.bindItem(0, column);
   }

   /**
    * Either view may be null; a null view is skipped. The color and bubble always come from the
    * raw status, while the text prefers statusText. For example, status "Filled" with empty
    * statusText shows "Filled".
    */
   public static void bindStatus(TextView statusView, ImageView iconView, String status, String statusText) {
      if (statusView != null) {
         statusView.setText(!StringUtils.isNotEmpty(statusText) ? status : statusText);
         int background = statusBubbleBackground(status);
         if (background != 0) {
            statusView.setBackgroundResource(background);
         } else {
            statusView.setBackgroundDrawable(null);
         }

         statusView.setTextColor(statusTextColor(statusView.getContext(), status));
      }

      // The icon is set only when an icon view exists and status icons are turned on; otherwise it
      // is made hidden.
      boolean showIcon = iconView != null && ControlFlags.useStatusIcons();
      if (showIcon) {
         HsbcOrderStatus orderStatus = HsbcOrderStatus.Companion.fromBrokerStatus(status);
         iconView.setImageResource(orderStatus.getIconResId());
         iconView.setContentDescription(ResourceStrings.getString(R.string.ACCESSIBILITY_STATUS, orderStatus.getTitle()));
      }

      BaseUIUtil.setVisible(iconView, showIcon);
   }

   @Override
   public void bindItem(int position, BaseColumnModel item) {
      // Placeholder rows and rows that are not orders leave every view exactly as it was.
      if (!item.isPlaceholder() && item instanceof OrderRow) {
         OrderRow orderRow = (OrderRow) item;
         boolean isRecurring = item instanceof RecurringInvestmentRow;
         // This default background stays whenever no position rule below replaces it.
         int background = R.drawable.impact_partitioned_portfolio_row_bg;
         if (isRecurring) {
            RecurringInvestmentRow recurringRow = (RecurringInvestmentRow) item;
            View separator = this.separatorView;
            if (separator != null) {
               separator.setVisibility(View.GONE);
            }

            if (this.sectionMode) {
               // The first row gets the top background. The last row, or any row followed by a
               // ContractDetailsOrdersSection, gets the bottom one. For example, with rowCount 5
               // and row 3 a section, row 2 gets the bottom background.
               if (position == 0) {
                  background = R.drawable.impact_partitioned_portfolio_section_top;
               } else {
                  int rowCount = this.sectionModel.getRowCount();
                  if (position != rowCount - 1) {
                     int nextPosition = position + 1;
                     if (nextPosition < rowCount && this.sectionModel.getRows().get(nextPosition) instanceof ContractDetailsOrdersSection) {
                        background = R.drawable.impact_partitioned_portfolio_section_bottom;
                     }
                  } else {
                     background = R.drawable.impact_partitioned_portfolio_section_bottom;
                  }
               }

               // The background is set only in section mode; otherwise the root keeps whatever
               // background it already had.
               this.rootView.setBackgroundResource(background);
            }

            RecurringInvestmentPlan plan = recurringRow.getPlan();
            Record record = recurringRow.getRecord();
            this.dateView.setText(R.string.NEXT);
            this.timeView.setText(plan.hasNextDate() ? FragmentLifecycleLogic.DATE_FORMAT.format(plan.getNextDate()) : "");
            RecurringInvestmentFormatter.setStatus(this.statusView, this.statusIcon, plan.hasNextDate());
            // Recurring rows allow two lines. The order path below resets this to a single line,
            // because the same views may be rebound to either kind of row.
            this.description1.setSingleLine(false);
            this.description1.setMaxLines(2);
            CharSequence description;
            if (TwsUiUtils.isEligibleForRecord(record)) {
               description = BaseUIUtil.fromHtml(TwsUiUtils.formatDescription(this.description1.getContext(), record.getContractDescription(), BaseUIUtil.getRecordLabel(this.getContext(), record)));
            } else {
               description = record.getContractDescription();
            }

            // description1 is set only when there is a non-empty contract description; otherwise
            // it keeps its current text.
            if (StringUtils.isNotEmpty(description)) {
               this.description1.setText(RecurringInvestmentFormatter.describe(plan, description));
            }

            this.description2.setText(RecurringInvestmentFormatter.formatFrequency(plan.getFrequency()));
            // Returning here skips the order-specific date, status, side and strike-through
            // handling below.
            return;
         }

         this.description1.setSingleLine(true);
         OrderRecord2 order = orderRow.getOrder();
         String time;
         if (order != null) {
            time = order.getOrderTime();
         } else {
            time = null;
         }

         String date;
         if (StringUtils.isNotEmpty(time)) {
            int length = time.length();
            // order time comes as yyMMddHHmmss in GMT
            if (length == 12) {
               date = "";
               // Setting date to empty first means a parse failure leaves both date and time
               // blank, not half filled.
               try {
                  Date parsed = orderTimestampFormat.parse(time);
                  date = monthDayFormat.format(parsed);
                  time = timeFormat.format(parsed);
               } catch (ParseException e) {
                  LogUtils.warn("unable to parse order time '" + time + "'");
                  time = "";
               }
            } else {
               LogUtils.warn("unsupported order time len=" + length);
               time = "";
               date = "";
            }
         } else {
            time = "";
            date = "";
         }

         // Rows with a nonzero level get no date or time, the medium font, and no separator or
         // external-position marker. The dimension is divided by the scaled density because
         // setTextSize(float) takes scaled pixels.
         if (orderRow.getLevel() != 0) {
            this.dateView.setText("");
            this.timeView.setText("");
            this.description1.setTextSize(ResourceStrings.getDimension(R.dimen.impact_orders_font_medium) / BaseUIUtil.getScaledDensity());
            this.separatorView.setVisibility(View.GONE);
            this.extPosHolder.setVisibility(View.GONE);
         } else {
            this.dateView.setText(date);
            this.timeView.setText(time);
            this.description1.setTextSize(ResourceStrings.getDimension(R.dimen.impact_orders_font_size) / BaseUIUtil.getScaledDensity());
            // Outside section mode, the separator appears above every top-level row except the
            // first.
            BaseUIUtil.setVisibleIf(!this.sectionMode && position != 0, this.separatorView);
            BaseUIUtil.setVisibleOrGone(this.extPosHolder, order.isExternalPosition());
         }

         // For order rows, a single row gets the full section background, position 0 gets the top
         // one, and position rowCount - 1 gets the bottom one. For example, with rowCount 4, row 0
         // is top, row 3 is bottom, and rows 1 and 2 keep the default.
         if (this.sectionMode) {
            int rowCount = this.sectionModel.getRowCount();
            // The single-row case is checked first, so a lone row gets the full background rather
            // than the top one.
            if (rowCount == 1) {
               background = R.drawable.impact_partitioned_portfolio_section_bg;
            } else if (position == 0) {
               background = R.drawable.impact_partitioned_portfolio_section_top;
            } else if (position == rowCount - 1) {
               background = R.drawable.impact_partitioned_portfolio_section_bottom;
            }

            this.rootView.setBackgroundResource(background);
         }

         String status = order.getOrderStatus();
         // The same status and status text are bound to the main row and the second row, so both
         // always agree.
         bindStatus(this.statusView, this.statusIcon, status, order.getStatusText());
         bindStatus(this.secondRowStatus, this.secondRowStatusIcon, status, order.getStatusText());
         Character marketFlag = orderRow.getMarketFlag();
         OrderSide side = OrderSide.fromCode(marketFlag);
         // A 'F' flag uses the FX default side name instead of the side decoded from the flag.
         // marketFlag is unboxed here, so it must not be null.
         String sideText = marketFlag.charValue() == 'F' ? OrderSide.FX_DEFAULT.getDisplayName() : side.getDisplayName();
         CharSequence orderDescription = order.getDescription();
         // The order's own description wins. When it is empty the text is joined from side,
         // quantity and details, e.g. "Buy", "100" and "LMT 10" give "Buy 100 LMT 10".
         CharSequence descriptionText = StringUtils.isEmpty(orderDescription)
               ? TextUtils.concat(sideText, " ", OrderUtils.formatQuantity(order), " ", orderRow.getDetails())
               : orderDescription;
         this.description1.setText(descriptionText);
         // Only two-legged orders show the second row, labelled with the second-leg name and the
         // buy-leg symbol; it is hidden for all other sides.
         if (side == OrderSide.TWO_LEGGED) {
            String secondRowText = OrderSide.SECOND_LEG.getDisplayName() + " " + order.getMfundBuyLegSymbol();
            this.secondRowDescription1.setText(secondRowText);
            this.secondRowView.setVisibility(View.VISIBLE);
         } else {
            this.secondRowView.setVisibility(View.GONE);
         }

         String orderType = order.getOrderTypeText();
         // The order's own type text wins. When it is empty, the name found from the type code is
         // used, with the subtype appended after a space if there is one.
         if (StringUtils.isEmpty(orderType)) {
            orderType = OrderTypeToken.findByCode(order.getOrderType()).getDisplayName();
            String orderTypeExtra = order.getOrderSubtype();
            if (StringUtils.isNotEmpty(orderTypeExtra)) {
               orderType = orderType + " " + orderTypeExtra;
            }
         }

         // Special orders put the order label before the type. Both description rows get the same
         // text either way.
         if (TwsUiUtils.isSpecialOrder(order.isSpecial(), order.getExchangeCode(), order.getSecurityType(), order.getCurrency(), order.isExternalPosition(), order.getListingExchange(), SecType.fromCode(order.getSecurityType()).getCode())) {
            CharSequence orderTypeText = TextUtils.concat(BaseUIUtil.getOrderLabel(this.getContext(), order), " ", orderType);
            this.description2.setText(orderTypeText);
            this.secondRowDescription2.setText(orderTypeText);
         } else {
            this.description2.setText(orderType);
            this.secondRowDescription2.setText(orderType);
         }

         // Leg details are hidden for 'F' flagged orders, even when a legs description exists.
         if (marketFlag.charValue() != 'F' && StringUtils.isNotEmpty(order.getLegsDescription())) {
            this.descriptionLegs.setVisibility(View.VISIBLE);
            this.descriptionLegs.setText(order.getLegsDescription());
         } else {
            this.descriptionLegs.setVisibility(View.GONE);
         }

         // Cancelled rows are struck through only when status icons are off. The else branch
         // clears strike-through explicitly, since these views may earlier have shown a cancelled
         // order.
         if ("Cancelled".equals(status) && !ControlFlags.useStatusIcons()) {
            BaseUIUtil.strikeThrough(this.description1);
            BaseUIUtil.strikeThrough(this.description2);
            BaseUIUtil.strikeThrough(this.descriptionLegs);
            BaseUIUtil.strikeThrough(this.secondRowDescription1);
            BaseUIUtil.strikeThrough(this.secondRowDescription2);
         } else {
            BaseUIUtil.clearStrikeThrough(this.description1);
            BaseUIUtil.clearStrikeThrough(this.description2);
            BaseUIUtil.clearStrikeThrough(this.descriptionLegs);
            BaseUIUtil.clearStrikeThrough(this.secondRowDescription1);
            BaseUIUtil.clearStrikeThrough(this.secondRowDescription2);
         }
      }
   }

   static {
      List ids = Arrays.asList(R.id.description_1, R.id.description_2, R.id.description_legs, R.id.status, R.id.status_icon, R.id.date, R.id.time);
      contentViewIds = Collections.unmodifiableList(ids);
      // The anonymous subclass sets GMT in its initializer, so every parse reads the order time as
      // GMT.
      orderTimestampFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH) {
            {
               this.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
         };
      // Style 3 is DateFormat.SHORT, in the default locale and time zone.
      timeFormat = DateFormat.getTimeInstance(3);
      monthDayFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
   }
}
