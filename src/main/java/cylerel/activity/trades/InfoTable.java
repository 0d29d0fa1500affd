/*
 * Lays out a single-column table of label/value info rows and clarification rows. createRowHolder
 * gives each cell an InfoCellHolder, whose bind switches on the row's type. A TradeRowItem fills
 * the name and value views and gets a click action that opens a dialog. A ClarificationRow hides
 * those views and shows its text in a ClarificationView. Each branch undoes what the other sets,
 * so a recycled holder can move between row types.
 */
package cylerel.activity.trades;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import clarificationui.ClarificationView;

import crypto.ContractClarificationOrigin;

import cylerel.app.R;
import cylerel.shared.ui.component.FormattedTextView;
import cylerel.shared.ui.component.PrivacyDisplayMode;
import cylerel.shared.ui.table.RowHolder;
import cylerel.shared.ui.table.TableColumn;
import cylerel.shared.util.BaseUIUtil;

import model.BaseColumnModel;

public class InfoTable extends TableColumn {
    public InfoTable(String[] cols) {
        super(100, Gravity.START, R.id.column_0, cols);
    }

    @Override
    public RowHolder createRowHolder(View viewHolder) {
        return new InfoCellHolder(viewHolder);
    }

    /**
     * Base for the rows this table shows; by default a row is not primary-coloured and not
     * tappable, and subclasses override these.
     */
    public static abstract class InfoRow extends BaseColumnModel {
        public boolean usesPrimaryColor() {
            return false;
        }

        /** A row that can be tapped (the liquidation trade's action row); none by default. */
        public boolean isEnabled() {
            return false;
        }

        /** The liquidation (LQT) row: the enabled one, which opens the liquidation note. */
        public boolean isLqtRow() {
            return isEnabled();
        }
    }

    public static class ClarificationRow extends InfoRow {
        public final String clarificationText;
        /**
         * Passed to the ClarificationView as its toggle listener on bind; it stays null unless the
         * setter is called.
         */
        public ClarificationView.ToggleListener clarificationType;

        public ClarificationRow(String text) {
            clarificationText = text;
        }

        public ClarificationView.ToggleListener getClarificationType() {
            return clarificationType;
        }

        public void setClarificationType(ClarificationView.ToggleListener clarificationType) {
            this.clarificationType = clarificationType;
        }

        public String getClarificationText() {
            return clarificationText;
        }
    }


    public static class InfoCellHolder extends RowHolder {
        public final View container;
        public final TextView nameView;
        public final FormattedTextView valueView;
        /**
         * Both colours are read from the item view's theme once, at construction, and reused on
         * every bind.
         */
        public final int primaryColor;
        public final int secondaryColor;
        public final ClarificationView tooltipHelper;
        public final ImageView tooltipIcon;


        public InfoCellHolder(View itemView) {
            super(itemView);
            container = itemView;
            nameView = itemView.findViewById(R.id.name);
            valueView = itemView.findViewById(R.id.value);
            primaryColor = BaseUIUtil.getAccentColor(itemView);
            secondaryColor = BaseUIUtil.getThemeColor(itemView, R.attr.primary_text);
            tooltipHelper = new ClarificationView(itemView, -1);
            tooltipIcon = itemView.findViewById(R.id.tooltip_icon);
        }


        @Override
        public void bind(BaseColumnModel row) {
            // Each branch sets visibility, the click action and the tooltip itself, because a
            // recycled holder keeps whatever the previous row left; a row of any other type leaves
            // the holder unchanged.
            if (row instanceof TradeRowItem) {
                nameView.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.VISIBLE);

                TradeRowItem item = (TradeRowItem) row;
                nameView.setText(item.getLabel());
                // needsFormatting chooses between passing the value through BaseUIUtil.formatValue
                // and showing it as given.
                valueView.setText(item.needsFormatting() ? BaseUIUtil.formatValue(item.getValue()) : item.getValue());
                Integer actionId = item.getDialogId();
                // A null dialog id clears the click listener and hides the tooltip icon.
                bindClickAction(actionId);
                PrivacyDisplayMode pdm = item.getPrivacyDisplayMode();
                valueView.initPrivacyDisplayMode(pdm);
                if (item.usesPrimaryColor()) {
                    valueView.setTextColor(primaryColor);
                } else {
                    valueView.setTextColor(secondaryColor);
                }
                // Clears and hides any clarification left by a ClarificationRow bound earlier.
                tooltipHelper.clear();
                tooltipHelper.hide();
            } else if (row instanceof ClarificationRow) {
                nameView.setVisibility(View.GONE);
                valueView.setVisibility(View.GONE);
                // Clarification rows are never clickable, so any listener left by a trade row is
                // removed.
                bindClickAction(null);
                ClarificationRow contractClarification = (ClarificationRow) row;
                tooltipHelper.setToggleListener(contractClarification.getClarificationType());
                tooltipHelper.show(contractClarification.getClarificationText(), ContractClarificationOrigin.POSITION);
            }
        }

        public final void bindClickAction(Integer actionId) {
            boolean hasAction = actionId != null;
            if (hasAction) {
                container.setOnClickListener(v -> showDialogFor(actionId, v));
            } else {
                container.setOnClickListener(null);
            }
            // The tooltip icon is shown exactly when the row can be tapped, which marks it as
            // opening a dialog.
            BaseUIUtil.setVisible(tooltipIcon, hasAction);

        }

        public static void showDialogFor(Integer actionId, View view) {
            Context context = view.getContext();
            // Only an Activity context can show the dialog; with any other context, the tap does
            // nothing.
            if (context instanceof Activity) {
                ((Activity) context).showDialog(actionId);
            }
        }
    }
}
