/*
 * Single-column table setup for the impact orders list. The column creates one ImpactOrderHolder
 * per row view, and the holder binds either a no-data message or a trade's date, time,
 * descriptions, legs, status and external position holder. The static bind helpers fill text views
 * from TradeDetails and skip any view given as null. Dates and times are parsed through one shared
 * Calendar and printed with the formats held by FragmentLifecycleLogic.
 */
package app.trades.impact;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import control.ControlFlags;
import control.OrderSide;

import dc.TradeDetails;

import cylerel.activity.trades.TradesTableRow;
import cylerel.app.R;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.ui.table.TableEventListener;
import cylerel.shared.util.BaseUIUtil;
import cylerel.shared.util.ViewUtils;

import impact.ui.ImpactOrderViewHolder;

import java.util.Calendar;
import java.util.Date;

import model.BaseColumnModel;

import strings.ResourceStrings;

import util.StringUtils;

import utils.DateUtils;
import cylerel.activity.base.FragmentLifecycleLogic;

public class ImpactOrderRow extends TableColumn implements TableEventListener {
    /**
     * The first line is the description, or side text, quantity and symbol when the description is
     * empty, all in bold, followed by the non-bold extra info; the second line is the secondary
     * description.
     */
    public static void bindDescriptions(Context context, TradeDetails tradeDetails, TextView description1View, TextView description2View) {
        if (description1View != null) {
            CharSequence description = tradeDetails.getDescription();

            OrderSide side = OrderSide.fromCode(tradeDetails.getSideCode());
            if (StringUtils.isEmpty(description)) {
                // For example, quantity 10 and symbol XYZ give "<side text> 10 XYZ".
                description = TextUtils.concat(side.displayText(), " ", tradeDetails.getQuantity(), " ", tradeDetails.getSymbol());
            }

            SpannableString spannableDescription = new SpannableString(description);
            // The bold span covers only the main part, since the extra info is concatenated after
            // it below.
            spannableDescription.setSpan(new StyleSpan(Typeface.BOLD), 0, description.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            if (StringUtils.isNotEmpty(tradeDetails.getExtraInfo())) {
                description = TextUtils.concat(spannableDescription, BaseUIUtil.withPrefix("", tradeDetails.getExtraInfo()));
            } else {
                description = spannableDescription;
            }
            description1View.setText(description);
        }
        if (description2View != null) {
            CharSequence description = tradeDetails.getSecondaryDescription();
            CharSequence contentDescription = description;
            // With an average price, screen readers get the long average-price label, while the
            // visible text falls back to the short one only when there is no secondary
            // description.
            if (StringUtils.isNotEmpty(tradeDetails.getAvgPrice())) {
                contentDescription = ResourceStrings.format(R.string.AVG_PX_LABEL_LONG_FORMAT, tradeDetails.getAvgPrice());
                description = StringUtils.isEmpty(description)  ?
                        ResourceStrings.format(R.string.IMPACT_AVG_PRICE_X, tradeDetails.getAvgPrice()) :
                        description;
            }
            description2View.setText(description);
            description2View.setContentDescription(contentDescription);
            // Gone when the final text is empty, for example with no secondary description and no
            // average price.
            BaseUIUtil.setVisibleOrGone(description2View, StringUtils.isNotEmpty(description));
        }
    }

    public static void bindLegs(TradeDetails tradeDetails, TextView legs) {
        bindOptionalText(tradeDetails, legs);
    }

    public static void bindOptionalText(TradeDetails tradeDetails, TextView optionalText) {
        if (optionalText != null) {
            // Shown only with a non-empty legs description; otherwise gone, so it takes no space.
            if (StringUtils.isNotEmpty(tradeDetails.getLegsDescription())) {
                optionalText.setVisibility(View.VISIBLE);
                optionalText.setText(tradeDetails.getLegsDescription());
            } else {
                optionalText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[] {4, 6, 1, 15, 16, 10, 18, 17, 5, 38};
    }

    /**
     * Holds the views of one row, looked up once when the holder is made.
     */
    public static class ImpactOrderHolder extends RowHolder {

        public final View separatorView;
        public final TextView dateView;
        public final TextView timeView;
        public final TextView description1View;
        public final TextView description2View;
        public final TextView legsView;
        public final TextView extPosHolder;
        public final TextView statusView;
        public final ImageView statusIcon;

        public ImpactOrderHolder(View row) {
            super(row);
            dateView = BaseUIUtil.findTextView(row, R.id.date);
            timeView = BaseUIUtil.findTextView(row, R.id.time);

            statusView = BaseUIUtil.findTextView(row, R.id.status);

            description1View = BaseUIUtil.findTextView(row, R.id.description_1);
            description2View = BaseUIUtil.findTextView(row, R.id.description_2);
            legsView = BaseUIUtil.findTextView(row, R.id.description_legs);
            extPosHolder = BaseUIUtil.findTextView(row, R.id.ext_pos_holder);
            separatorView = row.findViewById(R.id.impact_orders_separator);
            // bindRow null-checks only the status view and icon, so the other views are expected
            // in every row layout used here.
            statusIcon = (ImageView) row.findViewById(R.id.status_icon);

            ViewUtils.setupViews(row, ImpactOrderViewHolder.contentViewIds);
        }

        /**
         * One Calendar shared by all holders and reused for every trade time parse.
         */
        public static final Calendar calendar = Calendar.getInstance();
        @Override
        public void bindRow(int position, BaseColumnModel columnModel) {
            if (columnModel instanceof TradesTableRow) {
                // The separator is hidden above the first row only.
                BaseUIUtil.showIf(position != 0, separatorView);
                TradesTableRow tradesTableRow = (TradesTableRow) columnModel;
                if (!tradesTableRow.isTradeRow()) {
                    // Any row that is not a trade row is read as a NoDataRow; every field is reset
                    // so a reused view shows no earlier trade data.
                    String row = ((TradesTableRow.NoDataRow) columnModel).getMessage();
                    description1View.setText(row);
                    description2View.setText("");
                    dateView.setText("");
                    timeView.setText("");
                    extPosHolder.setVisibility(View.GONE);
                    legsView.setVisibility(View.GONE);
                    if (statusView != null) {
                        statusView.setText("");
                        // Invisible rather than gone, so the status keeps its space in the row.
                        statusView.setVisibility(View.INVISIBLE);
                    }
                    if (statusIcon != null) {
                        statusIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    TradeDetails tradeDetails = tradesTableRow.getTradeDetails();
                    // A trade row without details leaves the views untouched.
                    if (tradeDetails != null) {
                        try {
                            // Any failure from parsing onward, including a bad trade time, puts
                            // the error text in the first line; views set before the failure keep
                            // their values.
                            Date date = DateUtils.parseTime(tradeDetails.getTradeTime(), calendar).getTime();
                            dateView.setText(FragmentLifecycleLogic.dateFormat.format(date));
                            timeView.setText(FragmentLifecycleLogic.timeFormat.format(date));

                            bindDescriptions(getContext(), tradeDetails, description1View, description2View);
                            bindLegs(tradeDetails, legsView);

                            // Every trade row shows the Filled status; partner builds then hide
                            // it.
                            ImpactOrderViewHolder.bindStatus(statusView, statusIcon, "Filled", ResourceStrings.getString(R.string.FILLED_));
                            BaseUIUtil.setVisibleOrGone(statusView, !ControlFlags.isPartnerBuild());
                            BaseUIUtil.setTextOrGone(extPosHolder, tradeDetails.getExternalPositionHolder());
                        } catch (Exception e) {
                            description1View.setText(ResourceStrings.getString(R.string.ERROR));
                        }
                    }
                }
            }
        }

        public void clearRow(BaseColumnModel columnModel) {
        }
    }

    @Override
    public RowHolder createHolder(View row) {
        // A new holder per row view, which bindRow then fills.
        return new ImpactOrderHolder(row);
    }

    /** The column has no header of its own. */
    @Override
    public void refreshHeader() {
    }

    /** The rows it shows: trades and the no-data row. */
    @Override
    public boolean isRowVisible(BaseColumnModel row) {
        return row instanceof TradesTableRow;
    }

    /** Column actions (sorting) do not apply to this single-column list. */
    @Override
    public boolean handleColumnAction(TableColumn column, Boolean value, boolean rowClick, boolean vertical) {
        return false;
    }
}
